/*
 * Drives PlayActivity end to end through the Player helper. start opens the screen, click and
 * shown press and inspect views by id, and play, waitForItem, flingOut and endGame move a game
 * along. advance moves time, and field reads an object's field by name. Settings are written
 * through the DontDOItApp instance before Player.start, so the screen reads them when it opens.
 * Scores, the high score and the cached top 10 are checked through that app and HighscoreDBHelper.
 * No highscore server runs, so game-end scores stay in the pending queue.
 */
package no.melmeren.aldente.ivar.dontdoit.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import no.melmeren.aldente.ivar.dontdoit.DontDOItApp;
import no.melmeren.aldente.ivar.dontdoit.R;
import no.melmeren.aldente.ivar.dontdoit.model.HighscoreDBHelper;
import no.melmeren.aldente.ivar.dontdoit.model.Item;
import no.melmeren.aldente.ivar.dontdoit.model.Player;
import no.melmeren.aldente.ivar.dontdoit.model.Score;
import no.melmeren.aldente.ivar.dontdoit.model.ScoreExtended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private final DontDOItApp app = (DontDOItApp) RuntimeEnvironment.getApplication();

    /**
     * Reads the current text of a view in the player's activity; the cast fails if the id names a
     * view that is not a TextView.
     */
    private static String text(Player player, int id) {
        return ((TextView) player.activity.findViewById(id)).getText().toString();
    }


    /**
     * The six clips a UI click may play. played is given the whole set because the tests do not
     * fix which one sounds.
     */
    private static final int[] GUI_SOUNDS = {R.raw.gui_1, R.raw.gui_2, R.raw.gui_3, R.raw.gui_4, R.raw.gui_5, R.raw.gui_6};

    @Test
    public void gameScreenComesUp() {
        // Set before start, so the front page reads 42 when it opens. A non-null textureInfos
        // shows the game loaded its textures.
        app.setHighScore(42);
        Player player = Player.start();
        assertNotNull("textures not loaded", Player.field(player.game(), "textureInfos"));
        assertTrue(player.shown(R.id.front_page_view));
        assertTrue(player.shown(R.id.front_page_play_button));
        assertTrue(player.shown(R.id.front_page_highscore_button));
        assertTrue(player.shown(R.id.front_page_help_button));
        assertFalse(player.shown(R.id.pause_controls));
        assertEquals("42", text(player, R.id.highscore_text));
        assertTrue(player.shown(R.id.highscore_text));
    }

    @Test
    public void tutorial() {
        Player player = Player.start();
        // The first play opens the tutorial, and leaving it with back leaves the game stopped. The
        // next play starts the game without showing the tutorial.
        player.click(R.id.front_page_play_button);
        assertTrue(player.shown(R.id.tutorial_view));
        player.click(R.id.tutorial_back_button);
        assertFalse(player.shown(R.id.tutorial_view));
        assertFalse(player.game().isRunning());

        player.click(R.id.front_page_play_button);
        assertFalse(player.shown(R.id.tutorial_view));
        assertTrue(player.game().isRunning());

        // From a paused game, guidance in help reopens the tutorial and hides help. Tapping
        // tutorial_1 closes it and the game runs again.
        player.click(R.id.pause_button);
        player.click(R.id.pause_help_button);
        player.click(R.id.help_guidance_button);
        assertTrue(player.shown(R.id.tutorial_view));
        assertFalse(player.shown(R.id.help_view));
        player.click(R.id.tutorial_1);
        assertFalse(player.shown(R.id.tutorial_view));
        assertTrue(player.game().isRunning());
    }

    @Test
    public void pause() {
        Player player = Player.start();
        player.play();
        Item item = player.waitForItem(false);
        player.click(R.id.pause_button);
        assertTrue(player.game().isPaused());
        assertTrue(player.shown(R.id.pause_controls));
        assertFalse(player.shown(R.id.pause_button));
        // The item's cy must hold still over 1000 while paused and must fall once play resumes,
        // tying its movement to the pause state.
        float y = Player.<Float>field(item, "cy");
        Player.advance(1000);
        assertEquals(y, Player.<Float>field(item, "cy"), 0f);

        // The pause toggles write the settings and also uncheck the matching help toggle.
        player.click(R.id.pause_music_toggle);
        player.click(R.id.pause_sound_toggle);
        assertFalse(app.isMusic());
        assertFalse(app.isSoundEffects());
        assertFalse(((ToggleButton) player.activity.findViewById(R.id.help_music_toggle)).isChecked());

        player.click(R.id.pause_play_button);
        assertTrue(player.game().isRunning());
        assertFalse(player.shown(R.id.pause_controls));
        Player.advance(1000);
        assertTrue(Player.<Float>field(item, "cy") < y);

        player.click(R.id.pause_button);
        player.click(R.id.pause_help_button);
        assertTrue(player.shown(R.id.help_view));
        // Back closes help and returns to the pause panel. Its back button then ends the game and
        // shows the front page, with the game neither running nor paused.
        player.activity.onBackPressed();
        player.click(R.id.pause_back_button);
        assertTrue(player.shown(R.id.front_page_view));
        assertFalse(player.game().isRunning());
        assertFalse(player.game().isPaused());
        // the paused game's score waits for upload (no server runs here)
        List<ScoreExtended> pending = new HighscoreDBHelper(app).getPendingScores();
        assertEquals(1, pending.size());
        assertFalse(pending.get(0).completed);
    }

    @Test
    public void pauseWithMusicOff() {
        app.setMusic(false);
        Player player = Player.start();
        MediaPlayer music = Player.field(player.activity, "musicPlayer");
        // as on a device, a player that never started refuses to pause
        shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        player.play();
        // With ASSERT set, any invalid-state call fails the test, so pausing with music off must
        // not call pause on the unstarted player.
        player.click(R.id.pause_button);
        assertTrue(player.game().isPaused());
        assertFalse(music.isPlaying());
    }

    @Test
    public void gameOverWithRecord() {
        app.setNick("Ola");
        Player player = Player.start();
        player.play();
        // One flung item scores at least 10, above the default high score of 0, so this game ends
        // as a record.
        player.flingOut(1, player.waitForItem(true));
        player.endGame();
        assertTrue(player.shown(R.id.gameover_controls));
        // A record takes its heading from this set of four and an ordinary end from the set of
        // three below. For a record, the stored nick text replaces the placeholder.
        assertTrue(Arrays.asList("Dritbra jobba, ", "Dette gikk i dass, ", "Full pott(e), ", "Fisefin innsats, ")
            .contains(text(player, R.id.gameover_heading)));
        assertEquals("Ola", text(player, R.id.gameover_nick_text));
        assertFalse(player.shown(R.id.gameover_nick_placeholder));
        int score = Player.<Integer>field(player.game(), "score");
        assertTrue(score >= 10);
        // The record score is stored as the app's high score and turns flowerShower on.
        assertEquals(score, app.getHighScore());
        assertTrue(Player.<Boolean>field(player.game(), "flowerShower"));

        // Restarting from game over runs a new game with the score text back at 0.
        player.click(R.id.gameover_restart_button);
        assertTrue(player.game().isRunning());
        assertFalse(player.shown(R.id.gameover_controls));
        assertEquals("0", text(player, R.id.score_text));
    }

    @Test
    public void gameOverOrdinary() {
        // 1000 is out of reach with no item scored, so the end is ordinary and the stored high
        // score stays as it was.
        app.setHighScore(1000);
        Player player = Player.start();
        player.play();
        player.endGame();
        assertTrue(Arrays.asList("Dette var noe piss", "Dette stinker det av", "For noe dritt")
            .contains(text(player, R.id.gameover_heading)));
        assertTrue(player.shown(R.id.gameover_nick_placeholder));
        assertFalse(player.shown(R.id.gameover_nick_text));
        assertFalse(Player.<Boolean>field(player.game(), "flowerShower"));
        assertEquals(1000, app.getHighScore());

        // Back from game over returns to the front page and clears the ended state.
        player.click(R.id.gameover_back_button);
        assertTrue(player.shown(R.id.front_page_view));
        assertFalse(player.shown(R.id.gameover_controls));
        assertFalse(player.game().isEnded());
    }

    @Test
    public void screenshot() {
        Player player = Player.start();
        player.play();
        player.endGame();
        player.click(R.id.gameover_screenshot_button);
        // The screenshot is shared through a chooser wrapping ACTION_SEND with type image/jpg. The
        // stream uri's path is read as a file, which must not be empty.
        Intent chooser = shadowOf(player.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(uri.getPath()).length() > 0);
        // The screenshot button is still shown after sharing.
        assertTrue(player.shown(R.id.gameover_screenshot_button));
    }

    @Test
    public void profile() {
        Player player = Player.start();
        player.play();
        player.endGame();
        // Tapping the placeholder opens the profile editor.
        player.click(R.id.gameover_nick_placeholder);
        assertTrue(player.shown(R.id.editor_view));
        EditText nick = player.activity.findViewById(R.id.edit_nick);
        EditText email = player.activity.findViewById(R.id.edit_email);
        nick.setText("Kari");
        // This email is rejected: the field gets an error, the editor stays open and nothing is
        // saved.
        email.setText("kari@example");
        player.click(R.id.editor_ok_button);
        assertNotNull(email.getError());
        assertTrue(player.shown(R.id.editor_view));
        assertEquals("", app.getNick());

        // Once the email passes, both values are saved and the error clears. The nick then shows
        // on the game-over screen, and the heading ends with a comma and space.
        email.setText("kari@example.no");
        player.click(R.id.editor_ok_button);
        assertNull(email.getError());
        assertFalse(player.shown(R.id.editor_view));
        assertEquals("Kari", app.getNick());
        assertEquals("kari@example.no", app.getEmail());
        assertEquals("Kari", text(player, R.id.gameover_nick_text));
        assertTrue(text(player, R.id.gameover_heading).endsWith(", "));

        // the score waiting for upload takes the profile; no server runs, so it stays pending
        player.click(R.id.gameover_back_button);
        List<ScoreExtended> pending = new HighscoreDBHelper(app).getPendingScores();
        assertEquals(1, pending.size());
        assertEquals("Kari", pending.get(0).nick);
        assertEquals("kari@example.no", pending.get(0).email);
    }

    @Test
    public void nickFilter() {
        Player player = Player.start();
        player.click(R.id.front_page_help_button);
        player.click(R.id.help_profile_button);
        EditText nick = player.activity.findViewById(R.id.edit_nick);
        // The nick field filters text set into it. Å passes, but text containing a tab or Ŝ is
        // cleared entirely rather than trimmed.
        nick.setText("Åse");
        assertEquals("Åse", nick.getText().toString());
        nick.setText("a\tb");
        assertEquals("", nick.getText().toString());
        nick.setText("Ŝo");
        assertEquals("", nick.getText().toString());
        // saved before any game has ended
        player.click(R.id.editor_ok_button);
        // OK closes the editor even after the filter has cleared the field.
        assertFalse(player.shown(R.id.editor_view));
    }

    @Test
    public void top10() {
        // Seeds the cached top 10 before start, so the highscore view lists these two rows without
        // any download.
        new HighscoreDBHelper(app).updateTop10(Arrays.asList(score(1, "Per", 90, false), score(2, "Meg", 80, true)));
        Player player = Player.start();
        player.click(R.id.front_page_highscore_button);
        assertTrue(player.shown(R.id.highscore_view));
        LinearLayout list = player.activity.findViewById(R.id.highscore_list);
        assertEquals(2, list.getChildCount());
        TextView other = list.getChildAt(0).findViewById(R.id.highscore_item_name);
        TextView self = list.getChildAt(1).findViewById(R.id.highscore_item_name);
        assertEquals("Per", other.getText().toString());
        // Row two shows place 2 and score 80. The self row's name must have a different text
        // colour from the other row's.
        assertEquals("2", ((TextView) list.getChildAt(1).findViewById(R.id.highscore_item_place)).getText().toString());
        assertEquals("80", ((TextView) list.getChildAt(1).findViewById(R.id.highscore_item_score)).getText().toString());
        assertTrue(self.getCurrentTextColor() != other.getCurrentTextColor());
        player.click(R.id.highscore_back_button);
        assertFalse(player.shown(R.id.highscore_view));
    }

    /**
     * Builds one cached top-10 row with the given place, name, points and self flag.
     */
    private static Score score(int position, String nick, int points, boolean self) {
        Score score = new Score();
        score.position = position;
        score.nick = nick;
        score.score = points;
        score.isSelf = self;
        return score;
    }

    @Test
    public void helpPanel() {
        Player player = Player.start();
        player.click(R.id.front_page_help_button);
        assertTrue(player.shown(R.id.help_view));
        // None of the three credit buttons starts an activity.
        player.click(R.id.help_ivar_button);
        player.click(R.id.help_aldente_button);
        player.click(R.id.help_melmeren_button);
        assertNull(shadowOf(player.activity).getNextStartedActivity());

        // The help toggles write the settings and uncheck the pause toggles to match.
        player.click(R.id.help_music_toggle);
        assertFalse(app.isMusic());
        assertFalse(((ToggleButton) player.activity.findViewById(R.id.pause_music_toggle)).isChecked());
        player.click(R.id.help_sound_toggle);
        assertFalse(app.isSoundEffects());
        assertFalse(((ToggleButton) player.activity.findViewById(R.id.pause_sound_toggle)).isChecked());

        // The highscore and profile views open from help and close back to it.
        player.click(R.id.help_highscore_button);
        assertTrue(player.shown(R.id.highscore_view));
        player.click(R.id.highscore_back_button);
        player.click(R.id.help_profile_button);
        assertTrue(player.shown(R.id.editor_view));
        player.click(R.id.editor_back_button);
        player.click(R.id.help_back_button);
        assertFalse(player.shown(R.id.help_view));

        // the toggles are kept for the next start
        Player next = Player.start();
        assertFalse(((ToggleButton) next.activity.findViewById(R.id.help_music_toggle)).isChecked());
    }

    @Test
    public void soundAndMusic() {
        Player player = Player.start();
        player.click(R.id.front_page_help_button);
        // Opening help plays one of the GUI clips.
        assertTrue(player.played(GUI_SOUNDS));
        player.activity.onBackPressed();
        player.play();
        // Music plays during the game, stops on pause and plays again on resume.
        MediaPlayer music = Player.field(player.activity, "musicPlayer");
        assertTrue(music.isPlaying());
        player.click(R.id.pause_button);
        assertFalse(music.isPlaying());
        player.click(R.id.pause_play_button);
        assertTrue(music.isPlaying());

        // Letting an allowed item run until it is gone plays one of the seven toalett clips.
        Item allowed = player.waitForItem(false);
        player.waitUntilGone(allowed);
        assertTrue(player.played(R.raw.toalett_1, R.raw.toalett_2, R.raw.toalett_3, R.raw.toalett_4,
            R.raw.toalett_5, R.raw.toalett_6, R.raw.toalett_7));
        // Game over stops the music and plays game_over.
        player.endGame();
        assertFalse(music.isPlaying());
        assertTrue(player.played(R.raw.game_over));

        SoundPool soundPool = Player.field(player.activity, "soundPool");
        // Clearing the played-clip record means the final check sees only what the restart plays.
        // With sound effects off, that must be none of the GUI clips.
        shadowOf(soundPool).clearPlayed();
        app.setSoundEffects(false);
        player.click(R.id.gameover_restart_button);
        assertFalse(player.played(GUI_SOUNDS));
    }

    @Test
    public void backKey() {
        Player player = Player.start();
        player.play();
        player.click(R.id.pause_button);
        player.click(R.id.pause_help_button);
        player.click(R.id.help_guidance_button);
        // Back closes the tutorial that was opened from help, and 1000 of time lets it finish
        // closing.
        player.activity.onBackPressed();
        Player.advance(1000);
        assertFalse(player.shown(R.id.tutorial_view));

        player.click(R.id.pause_help_button);
        player.click(R.id.help_highscore_button);
        player.click(R.id.help_profile_button);
        // The panels open in the order help, highscore, editor, and each back press closes the top
        // one. After the first press only the editor is hidden; after the second the highscore
        // view too; after the third all three. The j > i check expresses this.
        int[] order = {R.id.editor_view, R.id.highscore_view, R.id.help_view};
        for (int i = 0; i < order.length; i++) {
            player.activity.onBackPressed();
            Player.advance(1000);
            for (int j = 0; j < order.length; j++) {
                assertEquals(j > i, player.shown(order[j]));
            }
        }
        // With no panels left, back from the pause panel shows the front page with the game not
        // paused. A further back from the front page finishes the activity.
        player.activity.onBackPressed();
        Player.advance(1000);
        assertTrue(player.shown(R.id.front_page_view));
        assertFalse(player.game().isPaused());
        assertFalse(player.activity.isFinishing());
        player.activity.onBackPressed();
        assertTrue(player.activity.isFinishing());
    }

    @Test
    public void localHighScore() {
        // The stored high score of 10 shows during play. The score text is white until the score
        // reaches it, then turns yellow.
        app.setHighScore(10);
        Player player = Player.start();
        player.play();
        assertEquals("10", text(player, R.id.highscore_text));
        TextView score = player.activity.findViewById(R.id.score_text);
        assertEquals(Color.WHITE, score.getCurrentTextColor());
        // Flinging in the opposite direction also scores at least 10.
        player.flingOut(-1, player.waitForItem(true));
        Player.advance(1000);
        assertTrue(Integer.parseInt(score.getText().toString()) >= 10);
        assertEquals(Color.YELLOW, score.getCurrentTextColor());
    }
}
