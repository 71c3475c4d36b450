/*
 * Runs the game screen: a PlaySurfaceView driven by a Game, with menu overlays layered on top
 * (front page, tutorial, pause, game over, help, highscore and profile editor). The Game reports
 * events through the GameCallback methods, and this class turns them into sound effects, score
 * display and game-over handling. The overlays are inflated in firstFrameRendered rather than
 * onCreate, and boolean fields track which ones are visible so onBackPressed can close the
 * topmost. A finished or abandoned game's score is held in currentScore and passed to the
 * application object for upload by handleCurrentScore. Music uses a MediaPlayer that is released
 * in onPause and recreated in onResume.
 */
package no.melmeren.aldente.ivar.dontdoit.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import no.melmeren.aldente.ivar.dontdoit.DontDOItApp;
import no.melmeren.aldente.ivar.dontdoit.R;
import no.melmeren.aldente.ivar.dontdoit.model.Game;
import no.melmeren.aldente.ivar.dontdoit.model.Score;
import no.melmeren.aldente.ivar.dontdoit.model.ScoreExtended;
import no.melmeren.aldente.ivar.dontdoit.util.ViewUtil;
import no.melmeren.aldente.ivar.dontdoit.view.PlaySurfaceView;

public class PlayActivity extends Activity implements Game.GameCallback, View.OnClickListener {

    /**
     * Keys into soundNameToIdMap; each key is bound to a raw resource by a loadSound call in
     * onCreate, and playSound expects the key to have been loaded first.
     */
    private static final String SOUND_FX_HIT_SCREEN_PAPER = "hitscreen_paper";
    private static final String SOUND_FX_GUI_1 = "gui1";
    private static final String SOUND_FX_GUI_2 = "gui2";
    private static final String SOUND_FX_GUI_3 = "gui3";
    private static final String SOUND_FX_GUI_4 = "gui4";
    private static final String SOUND_FX_GUI_5 = "gui5";
    private static final String SOUND_FX_GUI_6 = "gui6";
    private static final String SOUND_FX_HIT_SCREEN_PEE = "hitscreen_pee";
    private static final String SOUND_FX_HIT_SCREEN_POOP = "hitscreen_poop";
    private static final String SOUND_FX_SCORE_1 = "score1";
    private static final String SOUND_FX_SCORE_2 = "score2";
    private static final String SOUND_FX_SCORE_3 = "score3";
    private static final String SOUND_FX_SCORE_4 = "score4";
    private static final String SOUND_FX_SCORE_5 = "score5";
    private static final String SOUND_FX_SCORE_6 = "score6";
    private static final String SOUND_FX_SCORE_7 = "score7";
    private static final String SOUND_FX_SCORE_8 = "score8";
    private static final String SOUND_FX_SCORE_9 = "score9";
    private static final String SOUND_FX_TOILET_1 = "toilet1";
    private static final String SOUND_FX_TOILET_2 = "toilet2";
    private static final String SOUND_FX_TOILET_3 = "toilet3";
    private static final String SOUND_FX_TOILET_4 = "toilet4";
    private static final String SOUND_FX_TOILET_5 = "toilet5";
    private static final String SOUND_FX_TOILET_6 = "toilet6";
    private static final String SOUND_FX_TOILET_7 = "toilet7";
    private static final String SOUND_FX_MULTI_2 = "multi2";
    private static final String SOUND_FX_MULTI_3 = "multi3";
    private static final String SOUND_FX_MULTI_4 = "multi4";
    private static final String SOUND_FX_MULTI_5 = "multi5";
    private static final String SOUND_FX_MULTI_6 = "multi6";
    private static final String SOUND_FX_MULTI_7 = "multi7";
    private static final String SOUND_FX_MULTI_8 = "multi8";
    private static final String SOUND_FX_GAME_OVER = "gameover";

    /**
     * Game-over headings for a new personal best, picked at random in gameEnded; every entry ends
     * with ", " so the nick can follow, and updateNickTextAndPlaceholder strips that when no nick
     * is set.
     */
    private static final String[] GAME_OVER_MESSAGE_HIGHSCORE = new String[]{
        "Dritbra jobba, ", "Dette gikk i dass, ", "Full pott(e), ",
        "Fisefin innsats, "
    };

    /**
     * Game-over headings for a score that does not beat the stored highscore; they follow the same
     * trailing ", " rule as the highscore set.
     */
    private static final String[] GAME_OVER_MESSAGE_ORDINARYSCORE = new String[]{
        "Dette var noe piss, ", "Dette stinker det av, ", "For noe dritt, "
    };

    /**
     * Groups of sound keys that playSoundFromGroup picks from uniformly; used for button clicks,
     * single-item scores and toilet hits.
     */
    private static final String[] SOUND_GROUP_GUI = new String[]{
        SOUND_FX_GUI_1, SOUND_FX_GUI_2, SOUND_FX_GUI_3,
        SOUND_FX_GUI_4, SOUND_FX_GUI_5, SOUND_FX_GUI_6
    };
    private static final String[] SOUND_GROUP_SCORE = new String[]{
        SOUND_FX_SCORE_1, SOUND_FX_SCORE_2, SOUND_FX_SCORE_3,
        SOUND_FX_SCORE_4, SOUND_FX_SCORE_5, SOUND_FX_SCORE_6,
        SOUND_FX_SCORE_7, SOUND_FX_SCORE_8, SOUND_FX_SCORE_9
    };

    private static final String[] SOUND_GROUP_TOILET = new String[]{
        SOUND_FX_TOILET_1, SOUND_FX_TOILET_2, SOUND_FX_TOILET_3,
        SOUND_FX_TOILET_4, SOUND_FX_TOILET_5, SOUND_FX_TOILET_6,
        SOUND_FX_TOILET_7
    };

    /**
     * Extra characters above U+00FF that are allowed in a nick.
     */
    public static final String ALLOWED_NICK_CHARACTERS_ABOVE_FF = "";
    private static final String EXTERNAL_URL_MELMEREN = "http://agency.example/";
    private static final String EXTERNAL_URL_IVAR = "http://foodbrand.example/";
    private static final String EXTERNAL_URL_ALDENTE = "http://studio.example/";

    /**
     * Holds the 33 short effects loaded in onCreate; the music is handled separately by
     * musicPlayer.
     */
    private SoundPool soundPool;
    /**
     * Released in onPause and recreated in onResume, so it is null between those two calls.
     */
    private MediaPlayer musicPlayer;

    // Views
    private ViewGroup rootView;
    private PlaySurfaceView playView;
    private View pauseControls;
    private View gameOverControls;
    private Button pauseButton;
    private ScrollView helpView;
    private View frontPageView;
    private TextView scoreTextView;
    private TextView highscoreTextView;
    private View highscoreView;
    private View editorView;
    private EditText nickEditText;
    private EditText emailEditText;
    private View tutorialView;
    /**
     * Highscore shown on screen; updateScore raises it live during a game, and it is reloaded from
     * the application object in firstFrameRendered and restartGame.
     */
    private int localHighscore = 0;

    // Menu/View state
    private boolean playMode = false;
    /**
     * Each flag mirrors whether its overlay is shown and is reassigned from the value returned by
     * the ViewUtil show/hide/animate call that changed it; onBackPressed reads them to decide what
     * Back closes.
     */
    private boolean pauseButtonVisible = false;
    private boolean pauseViewVisible = false;
    private boolean gameOverViewVisible = false;
    private boolean helpViewVisible = false;
    private boolean tutorialViewVisible = false;
    private boolean highscoreViewVisible = false;
    private boolean editorViewVisible = false;

    // Sound properties
    private final Random random = new Random();
    private DontDOItApp dontDOItApp;
    /**
     * Maps a sound key to the sample id returned by SoundPool.load.
     */
    private Map<String, Integer> soundNameToIdMap = new HashMap<String, Integer>();

    // Music
    private boolean musicIsPlaying = false;
    private boolean musicIsPaused = false;
    private boolean musicPlayerNeedsPrepare = false;
    /**
     * Set to false for good when prepare throws IOException, after which startMusic and stopMusic
     * do nothing.
     */
    private boolean musicPlayerIsFunctional = true;

    // Other
    private ScoreExtended currentScore;
    /**
     * Heading chosen in gameEnded and read by updateNickTextAndPlaceholder, which may rebuild the
     * heading text after the nick is edited.
     */
    private String currentGameOverHeading = "";

    /**
     * Every startActivity call from this activity passes through this filter, including those from
     * browseToUrl and screenshot; a null intent starts nothing.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            String action = intent.getAction();

            // Send intents and intents with a data path or a market scheme are not started
            if (action != null && action.equals(Intent.ACTION_SEND)) {
                return;
            } else if (data != null && (
                !TextUtils.isEmpty(data.getPath()) ||
                    (!TextUtils.isEmpty(data.getScheme()) && data.getScheme().contains("market"))
            )) {
                return;
            }
            Log.e("WWW", "intent:" + intent);
            super.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dontDOItApp = (DontDOItApp) getApplication();
        // Inflated with a null parent so the same ViewGroup can later receive the overlay layouts
        // in firstFrameRendered.
        rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.play_layout, null);

        // Render
        setContentView(rootView);
        playView = (PlaySurfaceView) findViewById(R.id.play_view);
        // Assigns the game field, which is declared further down; every later method dereferences
        // it, so onCreate must have run first.
        game = new Game(this, getAssets(), dontDOItApp.getTexturePath(), dontDOItApp.getItemScale(), playView);
        game.initialize();
        playView.setGame(game);

        // Sound
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Allows up to 33 streams to play at once at STREAM_MUSIC volume, matching the volume
        // stream set just above; the last argument is the unused sample-rate-converter quality.
        soundPool = new SoundPool(33, AudioManager.STREAM_MUSIC, 0);

        loadSound(SOUND_FX_GAME_OVER, R.raw.game_over);
        loadSound(SOUND_FX_GUI_1, R.raw.gui_1);
        loadSound(SOUND_FX_GUI_2, R.raw.gui_2);
        loadSound(SOUND_FX_GUI_3, R.raw.gui_3);
        loadSound(SOUND_FX_GUI_4, R.raw.gui_4);
        loadSound(SOUND_FX_GUI_5, R.raw.gui_5);
        loadSound(SOUND_FX_GUI_6, R.raw.gui_6);
        loadSound(SOUND_FX_HIT_SCREEN_PAPER, R.raw.hit_screen_papir);
        loadSound(SOUND_FX_HIT_SCREEN_PEE, R.raw.hit_screen_tiss);
        loadSound(SOUND_FX_HIT_SCREEN_POOP, R.raw.hit_screen_turds);
        loadSound(SOUND_FX_SCORE_1, R.raw.poeng_1);
        loadSound(SOUND_FX_SCORE_2, R.raw.poeng_2);
        loadSound(SOUND_FX_SCORE_3, R.raw.poeng_3);
        loadSound(SOUND_FX_SCORE_4, R.raw.poeng_4);
        loadSound(SOUND_FX_SCORE_5, R.raw.poeng_5);
        loadSound(SOUND_FX_SCORE_6, R.raw.poeng_6);
        loadSound(SOUND_FX_SCORE_7, R.raw.poeng_7);
        loadSound(SOUND_FX_SCORE_8, R.raw.poeng_8);
        loadSound(SOUND_FX_SCORE_9, R.raw.poeng_9);
        loadSound(SOUND_FX_TOILET_1, R.raw.toalett_1);
        loadSound(SOUND_FX_TOILET_2, R.raw.toalett_2);
        loadSound(SOUND_FX_TOILET_3, R.raw.toalett_3);
        loadSound(SOUND_FX_TOILET_4, R.raw.toalett_4);
        loadSound(SOUND_FX_TOILET_5, R.raw.toalett_5);
        loadSound(SOUND_FX_TOILET_6, R.raw.toalett_6);
        loadSound(SOUND_FX_TOILET_7, R.raw.toalett_7);
        loadSound(SOUND_FX_MULTI_2, R.raw.poeng_x2);
        loadSound(SOUND_FX_MULTI_3, R.raw.poeng_x3);
        loadSound(SOUND_FX_MULTI_4, R.raw.poeng_x4);
        loadSound(SOUND_FX_MULTI_5, R.raw.poeng_x5);
        loadSound(SOUND_FX_MULTI_6, R.raw.poeng_x6);
        loadSound(SOUND_FX_MULTI_7, R.raw.poeng_x7);
        loadSound(SOUND_FX_MULTI_8, R.raw.poeng_x8);
    }


    /**
     * Inflates every overlay into rootView and wires up its listeners, so the view fields used by
     * onClick, pauseGame, gameEnded and the others are only set once this has run. Each inflate
     * adds the layout as a child of rootView in order, so later layouts draw above earlier ones.
     * It then syncs the sound toggles, loads the tutorial image in the background and fades in the
     * front-page buttons one after another.
     */
    public void firstFrameRendered() {
        // Menu
        getLayoutInflater().inflate(R.layout.tutorial_view, rootView);
        getLayoutInflater().inflate(R.layout.pause_view, rootView);
        getLayoutInflater().inflate(R.layout.game_over_view, rootView);
        getLayoutInflater().inflate(R.layout.front_page_view, rootView);
        getLayoutInflater().inflate(R.layout.help_view, rootView);
        getLayoutInflater().inflate(R.layout.editor_view, rootView);
        getLayoutInflater().inflate(R.layout.highscore_view, rootView);

        // Passing false as the previous state makes ViewUtil treat the highscore label as hidden
        // before showing it.
        ViewUtil.show(findViewById(R.id.highscore_text), false);

        // Applied once to the whole tree; rows created later, such as highscore rows, need their
        // own setCustomFont call.
        ViewUtil.setCustomFont(rootView);
        ViewUtil.addClickListeners(this, rootView,
            R.id.front_page_play_button,
            R.id.front_page_help_button,
            R.id.front_page_highscore_button,
            R.id.pause_button,
            R.id.pause_play_button,
            R.id.pause_back_button,
            R.id.pause_help_button,
            R.id.gameover_nick_placeholder,
            R.id.gameover_nick_text,
            R.id.gameover_back_button,
            R.id.gameover_restart_button,
            R.id.gameover_screenshot_button,
            R.id.editor_back_button,
            R.id.editor_ok_button,
            R.id.highscore_back_button,
            R.id.help_back_button,
            R.id.help_profile_button,
            R.id.help_highscore_button,
            R.id.help_guidance_button,
            R.id.help_ivar_button,
            R.id.help_aldente_button,
            R.id.help_melmeren_button,
            R.id.tutorial_1,
            R.id.tutorial_back_button,
            R.id.pause_music_toggle,
            R.id.pause_sound_toggle,
            R.id.help_music_toggle,
            R.id.help_sound_toggle);

        tutorialView = findViewById(R.id.tutorial_view);
        frontPageView = findViewById(R.id.front_page_view);
        scoreTextView = (TextView) findViewById(R.id.score_text);
        highscoreTextView = (TextView) findViewById(R.id.highscore_text);

        localHighscore = dontDOItApp.getHighScore();
        highscoreTextView.setText(Integer.toString(localHighscore));

        pauseControls = findViewById(R.id.pause_controls);
        gameOverControls = findViewById(R.id.gameover_controls);
        pauseButton = (Button) findViewById(R.id.pause_button);
        helpView = (ScrollView) findViewById(R.id.help_view);
        highscoreView = findViewById(R.id.highscore_view);
        editorView = findViewById(R.id.editor_view);
        nickEditText = (EditText) editorView.findViewById(R.id.edit_nick);
        emailEditText = (EditText) editorView.findViewById(R.id.edit_email);

        // Reject input with control characters or characters above U+00FF
        nickEditText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (end > start) {
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        if ((c > '\u00ff' || c < ' ') && (ALLOWED_NICK_CHARACTERS_ABOVE_FF.indexOf(c) < 0)) {
                            return "";
                        }
                    }
                }
                return null;
            }
        }});

        final ToggleButton pauseMusicToggle = (ToggleButton) findViewById(R.id.pause_music_toggle);
        final ToggleButton pauseSoundToggle = (ToggleButton) findViewById(R.id.pause_sound_toggle);
        final ToggleButton helpMusicToggle = (ToggleButton) findViewById(R.id.help_music_toggle);
        final ToggleButton helpSoundToggle = (ToggleButton) findViewById(R.id.help_sound_toggle);

        // The pause and help panels each have their own music and sound toggles, both started from
        // the stored settings.
        pauseMusicToggle.setChecked(dontDOItApp.isMusic());
        pauseSoundToggle.setChecked(dontDOItApp.isSoundEffects());

        helpMusicToggle.setChecked(dontDOItApp.isMusic());
        helpSoundToggle.setChecked(dontDOItApp.isSoundEffects());

        // Each listener stores the setting and mirrors it to the twin toggle. The twin's listener
        // then calls setChecked back on this one, but CompoundButton only notifies when the state
        // actually changes, so the echo ends after one round.
        pauseMusicToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dontDOItApp.setMusic(isChecked);
                helpMusicToggle.setChecked(isChecked);
            }
        });
        pauseSoundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dontDOItApp.setSoundEffects(isChecked);
                helpSoundToggle.setChecked(isChecked);
            }
        });
        helpMusicToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dontDOItApp.setMusic(isChecked);
                pauseMusicToggle.setChecked(isChecked);
            }
        });
        helpSoundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dontDOItApp.setSoundEffects(isChecked);
                pauseSoundToggle.setChecked(isChecked);
            }
        });

        final ImageView tutorial1View = (ImageView) findViewById(R.id.tutorial_1);
        // Decodes the tutorial JPEG from the texture folder off the UI thread; the ImageView is
        // only touched inside post(), which runs on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InputStream in = getAssets().open(dontDOItApp.getTexturePath() + "/ido_tutorial_1.jpg");
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    tutorial1View.post(new Runnable() {
                        @Override
                        public void run() {
                            tutorial1View.setImageBitmap(bitmap);
                            tutorial1View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // After a 10 ms delay the tutorial overlay is moved to the top of
                            // rootView's children and set to GONE, so it stays hidden now but
                            // draws above the other overlays when playTutorial fades it in.
                            tutorialView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tutorialView.bringToFront();
                                    tutorialView.setVisibility(View.GONE);
                                }
                            }, 10);
                        }
                    });
                } catch (IOException e) {
                    Log.wtf("PlayActivity", "Failed to load tutorial texture");
                }
                return null;
            }
        }.execute();

        // Set to INVISIBLE first so the help button does not show before its 200 ms delayed
        // fade-in; the three buttons start at 0, 100 and 200 ms.
        findViewById(R.id.front_page_help_button).setVisibility(View.INVISIBLE);

        ViewUtil.animateFadeIn(findViewById(R.id.front_page_play_button), false, R.anim.fade_in, 0);
        ViewUtil.animateFadeIn(findViewById(R.id.front_page_highscore_button), false, R.anim.fade_in, 100);
        ViewUtil.animateFadeIn(findViewById(R.id.front_page_help_button), false, R.anim.fade_in, 200);
    }

    // Game
    private Game game;

    @Override
    public void onBackPressed() {
        playSoundFromGroup(SOUND_GROUP_GUI);

        if (editorViewVisible) {
            hideEditor();
        } else if (highscoreViewVisible) {
            hideHighscore();
        } else if (helpViewVisible) {
            hideHelp(true);
        } else if (tutorialViewVisible) {
            cancelTutorial();
        } else if (playMode) {
            unplay();
        } else {
            finish();
        }
    }

    /**
     * The sample loads asynchronously; the returned id is stored at once, so play can be called
     * before decoding finishes.
     */
    private void loadSound(String key, int resId) {
        int id = soundPool.load(this, resId, 1);
        soundNameToIdMap.put(key, id);
    }

    /**
     * Does nothing while sound effects are off in settings. The map value is unboxed, so a key
     * that was never loaded throws NullPointerException. Arguments are full left and right volume,
     * priority 1, no loop and normal rate.
     */
    private void playSound(String key) {
        if (dontDOItApp.isSoundEffects()) {
            soundPool.play(soundNameToIdMap.get(key), 1, 1, 1, 0, 1);
        }
    }

    /**
     * Picks one key uniformly, for example one of the nine score sounds when given
     * SOUND_GROUP_SCORE.
     */
    private void playSoundFromGroup(String[] group) {
        String key = group[random.nextInt(group.length)];
        playSound(key);
    }

    /**
     * Any existing player is released first so only one MediaPlayer instance is held.
     * MediaPlayer.create returns an already prepared player, so startMusic can call start() on it
     * directly; the track is set to loop.
     */
    private void createMusicPlayer() {
        if (musicPlayer != null) {
            releaseMusicPlayer();
        }
        musicPlayer = MediaPlayer.create(this, R.raw.musikk);
        musicPlayer.setLooping(true);
    }

    private void releaseMusicPlayer() {
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Starts only when the player is still usable, music is enabled, and it is either stopped or
     * paused; a paused player resumes from where pauseMusic left it. An IllegalStateException
     * makes it rebuild the player and start the new one, without touching the play and pause
     * flags.
     */
    private void startMusic() {
        if (musicPlayerIsFunctional && (!musicIsPlaying || musicIsPaused) && dontDOItApp.isMusic()) {
            try {
                if (musicPlayerNeedsPrepare) {
                    musicPlayerNeedsPrepare = false;
                    musicPlayer.prepare();
                }
                musicPlayer.start();
                musicIsPlaying = true;
                musicIsPaused = false;
            } catch (IOException e) {
                Log.e("PlayActivity", "music player exception", e);
                musicPlayerIsFunctional = false;
            } catch (IllegalStateException e) {
                Log.e("PlayActivity", "music player is in illegal state. recreating...", e);
                createMusicPlayer();
                musicPlayer.start();
            }
        }
    }

    /**
     * Pausing and then seeking to 0 acts as a stop that keeps the player prepared, so the next
     * startMusic begins the track from the start without a new prepare.
     */
    private void stopMusic() {
        if (musicPlayerIsFunctional && musicIsPlaying) {
            try {
                musicPlayer.pause();
                musicPlayer.seekTo(0);

                musicIsPlaying = false;
                musicIsPaused = false;
            } catch (IllegalStateException e) {
                Log.e("PlayActivity", "Music player is in illegal state", e);
            }
        }
    }

    /**
     * Leaves musicIsPlaying true and only sets musicIsPaused, which is what lets startMusic resume
     * instead of restart. It relies on musicPlayer being non-null while the music is marked as
     * playing.
     */
    private void pauseMusic() {
        if (musicIsPlaying && !musicIsPaused) {
            musicPlayer.pause();
            musicIsPaused = true;
        }
    }

    /**
     * Enters play mode from the front page; the animation is skipped when called from the
     * tutorial, whose own fade covers the switch.
     */
    private void play(boolean animateFrontPageView) {
        playMode = true;
        if (animateFrontPageView) {
            ViewUtil.animateFadeOut(frontPageView, true, R.anim.fade_out_scale_up, 0);
        } else {
            ViewUtil.hide(frontPageView);
        }
        pauseButtonVisible = ViewUtil.show(pauseButton, pauseButtonVisible);
        resumeGame();
    }

    /**
     * Returns from a game to the front page. handleCurrentScore runs before game.reset so that a
     * paused game's state can still be turned into a score by game.updateScore. Highscores are
     * then re-downloaded, with false as the flag.
     */
    private void unplay() {
        handleCurrentScore();
        game.reset();
        stopMusic();

        ViewUtil.animateFadeIn(frontPageView, false, R.anim.fade_in_scale_down, 0);
        playMode = false;
        pauseViewVisible = ViewUtil.hide(pauseControls, pauseViewVisible);
        gameOverViewVisible = ViewUtil.hide(gameOverControls, gameOverViewVisible);

        dontDOItApp.downloadHighscores(false);
    }

    /**
     * The first-time flag is cleared as soon as the tutorial opens, so later Play presses skip it
     * even if the tutorial is cancelled with Back.
     */
    private void playTutorial() {
        dontDOItApp.setFirstTime(false);
        tutorialViewVisible = ViewUtil.animateFadeIn(tutorialView, tutorialViewVisible, R.anim.fade_in_scale_down);
    }

    /**
     * Reached by tapping the tutorial image. If a game is already in play mode (the tutorial was
     * opened from help during a game), that game is reset and resumed; otherwise a new game starts
     * without the front-page animation.
     */
    private void endTutorialAndPlay() {
        tutorialViewVisible = ViewUtil.animateFadeOut(tutorialView, tutorialViewVisible, R.anim.fade_out);
        if (playMode) {
            game.reset();
            resumeGame();
        } else {
            play(false);
        }
    }

    private void cancelTutorial() {
        tutorialViewVisible = ViewUtil.animateFadeOut(tutorialView, tutorialViewVisible, R.anim.fade_out_scale_up);
    }

    /**
     * Called from unplay, restartGame and onStop. A pending game-over score is scheduled and then
     * cleared. If there is none but the game is paused mid-run, a zero score is created with false
     * as the last argument and filled in by game.updateScore before scheduling. A running game, or
     * a score already handled, schedules nothing.
     */
    private void handleCurrentScore() {
        if (currentScore != null) {
            dontDOItApp.scheduleScoreForUpload(currentScore);
            currentScore = null;
        } else if (game.isPaused()) {
            dontDOItApp.scheduleScoreForUpload(game.updateScore(dontDOItApp.createScore(0, 0, 0, 0, 0, false)));
        }
    }

    /**
     * Opening help also refreshes highscores, since the help panel links to the highscore list.
     */
    private void showHelp() {
        helpViewVisible = ViewUtil.animateFadeIn(helpView, helpViewVisible, R.anim.fade_in_swipe_up);
        dontDOItApp.downloadHighscores(false);
    }

    /**
     * The scroll position is reset so help reopens at the top; the unanimated hide is used when
     * the tutorial is fading in over it.
     */
    private void hideHelp(boolean animate) {
        if (animate) {
            helpViewVisible = ViewUtil.animateFadeOut(helpView, helpViewVisible, R.anim.fade_out_swipe_down);
        } else {
            helpViewVisible = ViewUtil.hide(helpView, helpViewVisible);
        }
        helpView.scrollTo(0, 0);
    }

    /**
     * The list is cleared and rebuilt from getTop10 on every open, so stale or duplicate rows
     * never pile up; the player's own entry uses a separate row layout.
     */
    private void showHighscore() {
        LinearLayout highscoreList = (LinearLayout) highscoreView.findViewById(R.id.highscore_list);
        highscoreList.removeAllViews();
        List<Score> highscores = dontDOItApp.getTop10();
        for (int i = 0; i < highscores.size(); i++) {
            Score highScore = highscores.get(i);
            addHighscoreRow(highscoreList, highScore, highScore.isSelf);
        }
        highscoreViewVisible = ViewUtil.animateFadeIn(highscoreView, highscoreViewVisible, R.anim.fade_in_swipe_up);
    }

    /**
     * Inflated with attachToRoot false so the row gets the list's layout params, then added
     * explicitly. Position and score are concatenated onto "" to make strings, so an int is never
     * passed to setText as a resource id.
     */
    private void addHighscoreRow(LinearLayout list, Score score, boolean isSelf) {
        View row = getLayoutInflater().inflate(isSelf ?
            R.layout.highscore_item_self : R.layout.highscore_item, list, false);
        TextView placeView = (TextView) row.findViewById(R.id.highscore_item_place);
        placeView.setText("" + score.position);

        TextView nameView = (TextView) row.findViewById(R.id.highscore_item_name);
        nameView.setText(score.nick);
        TextView scoreView = (TextView) row.findViewById(R.id.highscore_item_score);
        scoreView.setText("" + score.score);
        ViewUtil.setCustomFont(row);
        list.addView(row);
    }

    private void hideHighscore() {
        highscoreViewVisible = ViewUtil.animateFadeOut(highscoreView, highscoreViewVisible, R.anim.fade_out_swipe_down);
    }

    /**
     * playOnSave switches which confirm button is visible: OK when false, Play when true. The
     * local EditTexts look up the same ids as the fields; they are prefilled from the stored nick
     * and email, focused, and the soft keyboard is shown.
     */
    private void showEditor(boolean playOnSave) {
        editorView.findViewById(R.id.editor_ok_button).setVisibility(playOnSave ? View.GONE : View.VISIBLE);
        editorView.findViewById(R.id.editor_play_button).setVisibility(playOnSave ? View.VISIBLE : View.GONE);

        EditText nickEditText = (EditText) editorView.findViewById(R.id.edit_nick);
        EditText emailEditText = (EditText) editorView.findViewById(R.id.edit_email);
        nickEditText.setText(dontDOItApp.getNick());
        emailEditText.setText(dontDOItApp.getEmail());

        nickEditText.requestFocus();
        ViewUtil.setImeVisibility(this, true, nickEditText);

        editorViewVisible = ViewUtil.animateFadeIn(editorView, editorViewVisible, R.anim.fade_in_swipe_up);
    }

    /**
     * Clearing the error first stops a previous validation message from showing the next time the
     * editor opens; the keyboard is hidden together with the panel.
     */
    private void hideEditor() {
        emailEditText.setError(null);
        editorViewVisible = ViewUtil.animateFadeOut(editorView, editorViewVisible, R.anim.fade_out_swipe_down);
        ViewUtil.setImeVisibility(this, false, editorView);
    }

    private void saveEditor() {
        String email = "";
        if (emailEditText.getEditableText() != null) {
            email = emailEditText.getEditableText().toString();
        }
        if (!"".equals(email) && !email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {
            emailEditText.setError("Ugyldig e-postadresse");
        } else {
            emailEditText.setError(null);
            dontDOItApp.setNick(nickEditText.getEditableText().toString());
            dontDOItApp.setEmail(emailEditText.getEditableText().toString());
            if (currentScore != null) {
                currentScore.nick = dontDOItApp.getNick();
                currentScore.email = dontDOItApp.getEmail();
            }
            updateNickTextAndPlaceholder();
            hideEditor();
        }

    }

    /**
     * frontPageView is null until firstFrameRendered has run, and then nothing is done. Otherwise
     * the front page is shown with its buttons hidden while textures load.
     */
    public void startedTextureLoading() {
        if (frontPageView != null) {
            ViewUtil.show(frontPageView);
            ViewUtil.hide(findViewById(R.id.front_page_play_button));
            ViewUtil.hide(findViewById(R.id.front_page_help_button));
            ViewUtil.hide(findViewById(R.id.front_page_highscore_button));
        }
    }

    /**
     * In play mode, the front page is faded out and a game that was neither paused nor ended is
     * resumed; otherwise one frame is rendered so the paused or ended scene is visible. The
     * buttons are also made visible under the faded page so they are ready when unplay brings it
     * back. Outside play mode, the buttons fade in with the same staggered delays as in
     * firstFrameRendered.
     */
    public void texturesLoaded() {
        if (playMode) {
            ViewUtil.animateFadeOut(frontPageView, true, R.anim.fade_out_scale_up);
            if (!game.isPaused() && !game.isEnded()) {
                resumeGame();
            } else {
                playView.requestRender();
            }
            ViewUtil.show(findViewById(R.id.front_page_play_button), false);
            ViewUtil.show(findViewById(R.id.front_page_highscore_button), false);
            ViewUtil.show(findViewById(R.id.front_page_help_button), false);
        } else if (frontPageView != null) {
            findViewById(R.id.front_page_help_button).setVisibility(View.INVISIBLE);

            ViewUtil.animateFadeIn(findViewById(R.id.front_page_play_button), false, R.anim.fade_in, 0);
            ViewUtil.animateFadeIn(findViewById(R.id.front_page_highscore_button), false, R.anim.fade_in, 100);
            ViewUtil.animateFadeIn(findViewById(R.id.front_page_help_button), false, R.anim.fade_in, 200);
        }
    }

    /**
     * Only acts on a running game. The extra isPlaying check pauses the player directly even when
     * the flags say it is not playing, such as after startMusic recovered from an
     * IllegalStateException. Active touches are cancelled so a held finger does not carry over
     * into the paused state.
     */
    private void pauseGame() {
        if (game.isRunning()) {
            game.pause();
            pauseMusic();
            pauseViewVisible = ViewUtil.animateFadeIn(pauseControls, pauseViewVisible, R.anim.fade_in_scale_down, 200);
            pauseButtonVisible = ViewUtil.animateFadeOut(pauseButton, pauseButtonVisible, R.anim.fade_out);
            if (musicPlayer.isPlaying()) {
                musicPlayer.pause();
            }
            playView.cancelTouches();
        }
    }

    /**
     * Only acts when the game is not running, so repeated calls from play, texturesLoaded or the
     * pause menu do not restart music or replay the animations.
     */
    private void resumeGame() {
        if (!game.isRunning()) {
            game.resume();
            pauseButtonVisible = ViewUtil.animateFadeIn(pauseButton, pauseButtonVisible, R.anim.fade_in);
            pauseViewVisible = ViewUtil.animateFadeOut(pauseControls, pauseViewVisible, R.anim.fade_out_scale_up);
            startMusic();
        }
    }

    /**
     * Schedules the pending game-over score before reset clears the game. The local highscore is
     * then reloaded, since gameEnded may have raised the stored one, and the score colour goes
     * back to white in case the last update left it yellow.
     */
    private void restartGame() {
        handleCurrentScore();

        game.reset();
        game.resume();
        gameOverViewVisible = ViewUtil.animateFadeOut(gameOverControls, gameOverViewVisible, R.anim.fade_out_scale_up);
        pauseButtonVisible = ViewUtil.animateFadeIn(pauseButton, pauseButtonVisible, R.anim.fade_in);

        localHighscore = dontDOItApp.getHighScore();
        highscoreTextView.setText(Integer.toString(localHighscore));
        scoreTextView.setTextColor(Color.WHITE);

        startMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();

        pauseGame();
        playView.onPause();
        game.onPause();
        releaseMusicPlayer();
    }

    @Override
    protected void onStop() {
        // Schedules any pending score before the activity becomes invisible, because the user may
        // never return to press Back or Restart.
        handleCurrentScore();

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The music player is released in onPause, so create a new one
        createMusicPlayer();
        playView.onResume();
        game.onResume();

        // Restores the overlay matching the game state after returning. Passing false as the
        // previous state for the pause controls forces the fade-in even if the flag already says
        // visible.
        if (game.isPaused()) {
            pauseViewVisible = ViewUtil.animateFadeIn(pauseControls, false, R.anim.fade_in_scale_down);
            pauseButtonVisible = ViewUtil.animateFadeOut(pauseButton, pauseButtonVisible, R.anim.fade_out);
        } else if (game.isEnded()) {
            gameOverViewVisible = ViewUtil.animateFadeIn(gameOverControls, gameOverViewVisible, R.anim.fade_in_scale_down);
            pauseButtonVisible = ViewUtil.animateFadeOut(pauseButton, pauseButtonVisible, R.anim.fade_out);
        }
    }

    @Override
    public void updateScore(int score, int multi) {
        int endColor = Color.WHITE;
        if (score >= localHighscore) {
            localHighscore = score;
            highscoreTextView.setText(Integer.toString(score));
            endColor = Color.YELLOW;
        }

        int startColor = Color.YELLOW;
        if (multi > 1) {
            startColor -= 0x00001111 * Math.min(multi + 5, 15);
        }

        scoreTextView.setText(Integer.toString(score));
        ViewUtil.animateBounceColor(scoreTextView, R.anim.bounce, startColor, endColor);
    }

    @Override
    public void gameEnded(int score) {
        stopMusic();
        playView.cancelTouches();

        if (score > dontDOItApp.getHighScore()) {
            currentGameOverHeading = GAME_OVER_MESSAGE_HIGHSCORE[random.nextInt(GAME_OVER_MESSAGE_HIGHSCORE.length)];
            dontDOItApp.setHighScore(score);
            game.startFlowerShower();
        } else {
            currentGameOverHeading = GAME_OVER_MESSAGE_ORDINARYSCORE[random.nextInt(GAME_OVER_MESSAGE_ORDINARYSCORE.length)];
        }

        updateNickTextAndPlaceholder();
        gameOverControls.invalidate();
        gameOverViewVisible = ViewUtil.animateFadeIn(gameOverControls, gameOverViewVisible, R.anim.fade_in_scale_down, 2000);
        pauseButtonVisible = ViewUtil.animateFadeOut(pauseButton, pauseButtonVisible, R.anim.fade_out);

        currentScore = game.updateScore(dontDOItApp.createScore(score, 0, 0, 0, 0, true));
        playSound(SOUND_FX_GAME_OVER);
    }

    @Override
    public void legalItemOut(Game.LegalItemType legalItemType) {
        switch (legalItemType) {
            case PEE:
                playSound(SOUND_FX_HIT_SCREEN_PEE);
                break;
            case POOP:
                playSound(SOUND_FX_HIT_SCREEN_POOP);
                break;
            case TOILET_PAPER:
                playSound(SOUND_FX_HIT_SCREEN_PAPER);
                break;
        }
    }

    @Override
    public void legalItemIn() {
        playSoundFromGroup(SOUND_GROUP_TOILET);
    }

    @Override
    public void illegalItemOut(int multi) {
        switch (multi) {
            case 1:
                playSoundFromGroup(SOUND_GROUP_SCORE);
                break;
            case 2:
                playSound(SOUND_FX_MULTI_2);
                break;
            case 3:
                playSound(SOUND_FX_MULTI_3);
                break;
            case 4:
                playSound(SOUND_FX_MULTI_4);
                break;
            case 5:
                playSound(SOUND_FX_MULTI_5);
                break;
            case 6:
                playSound(SOUND_FX_MULTI_6);
                break;
            case 7:
                playSound(SOUND_FX_MULTI_7);
                break;
            default:
            case 8:
                playSound(SOUND_FX_MULTI_8);
                break;
        }
    }

    /**
     * With no nick set, the placeholder is shown instead of the name and the ", " is removed from
     * the heading so it does not end in a dangling comma; with a nick, the name is shown after the
     * unchanged heading.
     */
    private void updateNickTextAndPlaceholder() {
        final TextView nickText = (TextView) findViewById(R.id.gameover_nick_text);
        final View nickPlaceholder = findViewById(R.id.gameover_nick_placeholder);
        String heading = currentGameOverHeading;
        if ("".equals(dontDOItApp.getNick())) {
            ViewUtil.hide(nickText);
            ViewUtil.show(nickPlaceholder);
            heading = heading.replace(", ", "");
        } else {
            nickText.setText(dontDOItApp.getNick());
            ViewUtil.show(nickText);
            ViewUtil.hide(nickPlaceholder);
        }
        ((TextView) findViewById(R.id.gameover_heading)).setText(heading);
    }

    /**
     * Paints the game-over overlay and both score labels onto the given bitmap. The share button
     * is hidden only while drawing so it is left out of the picture. The overlay is drawn at the
     * canvas origin, while each label is translated to its own position inside save/restore so the
     * offsets do not build up. The image is then saved through the application object and shared
     * as a JPEG through a chooser.
     */
    public void screenshot(Bitmap screenshotBitmap) {
        View screenshotButton = findViewById(R.id.gameover_screenshot_button);
        screenshotButton.setVisibility(View.INVISIBLE);
        Canvas canvas = new Canvas(screenshotBitmap);

        gameOverControls.draw(canvas);

        canvas.save();
        canvas.translate(scoreTextView.getX(), scoreTextView.getY());
        scoreTextView.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(highscoreTextView.getX(), highscoreTextView.getY());
        highscoreTextView.draw(canvas);
        canvas.restore();

        screenshotButton.setVisibility(View.VISIBLE);

        File screenshot = dontDOItApp.saveScreenshot(screenshotBitmap);
        // Share please!

        Uri uri = Uri.fromFile(screenshot);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sjekk scoren min i Don't DO it!");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Del"));
    }

    /**
     * Goes through the overridden startActivity, so the same action and data filter applies to
     * these view intents.
     */
    private void browseToUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        playSoundFromGroup(SOUND_GROUP_GUI);

        switch (view.getId()) {
            case R.id.tutorial_1:
                endTutorialAndPlay();
                break;
            case R.id.tutorial_back_button:
                cancelTutorial();
                break;
            case R.id.front_page_play_button:
                if (dontDOItApp.isFirstTime()) {
                    playTutorial();
                } else {
                    play(true);
                }
                break;
            case R.id.front_page_help_button:
                showHelp();
                break;
            case R.id.front_page_highscore_button:
                showHighscore();
                break;

            case R.id.pause_button:
                pauseGame();
                break;
            case R.id.pause_play_button:
                resumeGame();
                break;
            case R.id.pause_back_button:
                unplay();
                break;
            case R.id.pause_help_button:
                showHelp();
                break;

            // The screenshot is only requested here; the bitmap comes back through screenshot().
            case R.id.gameover_screenshot_button:
                playView.requestScreenshot();
                break;
            case R.id.gameover_back_button:
                unplay();
                break;
            case R.id.gameover_restart_button:
                restartGame();
                break;
            // Tapping either the placeholder or the shown nick opens the editor with the OK
            // button, not the Play button.
            case R.id.gameover_nick_placeholder:
            case R.id.gameover_nick_text:
                showEditor(false);
                break;

            case R.id.editor_ok_button:
                saveEditor();
                break;
            case R.id.editor_back_button:
                hideEditor();
                break;

            case R.id.highscore_back_button:
                hideHighscore();
                break;

            case R.id.help_profile_button:
                showEditor(false);
                break;
            case R.id.help_highscore_button:
                showHighscore();
                break;
            // The tutorial is faded in at once, and help is hidden without animation 200 ms later,
            // once the tutorial covers it, so the screen does not flash the view underneath.
            case R.id.help_guidance_button:
                helpView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideHelp(false);
                    }
                }, 200);
                playTutorial();
                break;
            case R.id.help_ivar_button:
                browseToUrl(EXTERNAL_URL_IVAR);
                break;
            case R.id.help_aldente_button:
                browseToUrl(EXTERNAL_URL_ALDENTE);
                break;
            case R.id.help_melmeren_button:
                browseToUrl(EXTERNAL_URL_MELMEREN);
                break;
            case R.id.help_back_button:
                hideHelp(true);
                break;

            default:
                break;
        }
    }
}
