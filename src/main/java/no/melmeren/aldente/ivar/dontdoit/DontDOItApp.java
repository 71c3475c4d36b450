/*
 * Keeps app-wide game state: two fonts loaded once into static fields, settings in the private
 * "settings" preferences file, and the flow of scores to a remote highscore service whose base
 * address onCreate reads from manifest meta-data. A finished game becomes a ScoreExtended through
 * createScore, which stamps it with the profile, device details, time, a per-install id and a
 * SHA-256 digest. scheduleScoreForUpload queues it in HighscoreDBHelper and then posts the whole
 * queue on a background task. downloadHighscores fetches the top 10 into the same helper, and
 * getTop10 reads it back. onCreate must run before the preference, score and highscore methods,
 * since they use the fields it sets.
 */
package no.melmeren.aldente.ivar.dontdoit;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.melmeren.aldente.ivar.dontdoit.model.HighscoreDBHelper;
import no.melmeren.aldente.ivar.dontdoit.model.Score;
import no.melmeren.aldente.ivar.dontdoit.model.ScoreExtended;

/**
 * Holds the fonts, the settings kept across starts, and the scores: pending uploads and the cached
 * top 10, exchanged with the highscore server named by the manifest's highscoreServer meta-data.
 */
public class DontDOItApp extends Application {

    /**
     * Static, so views can use the fonts without a reference to the app; both stay null until
     * onCreate has run.
     */
    public static Typeface montserratRegular;
    public static Typeface montserratBold;

    /**
     * Returned unchanged by getTexturePath and getItemScale; nothing in this class alters them.
     */
    private static final String TEXTURE_PATH = "textures";
    private static final float ITEM_SCALE = 1f;

    /**
     * Keys in the settings preferences file; renaming one leaves the value stored under the old
     * key unread on existing installs.
     */
    private static final String KEY_HIGH_SCORE = "highScore";
    private static final String KEY_MUSIC = "music";
    private static final String KEY_SOUND_EFFECTS = "soundEffects";
    private static final String KEY_NICK = "nick";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FIRST_TIME = "firstTime";
    private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * All three are set once in onCreate. highscoreServer is joined directly with "scores" or
     * "top10" to form each request address, so the meta-data value must end with its own path
     * separator.
     */
    private SharedPreferences preferences;
    private HighscoreDBHelper highscoreDBHelper;
    private String highscoreServer;

    @Override
    public void onCreate() {
        super.onCreate();
        montserratRegular = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");
        montserratBold = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Bold.ttf");
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        highscoreDBHelper = new HighscoreDBHelper(this);
        try {
            // GET_META_DATA is needed because ApplicationInfo.metaData is left unfilled without
            // that flag.
            highscoreServer = getPackageManager().getApplicationInfo(getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("highscoreServer");
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so a failed lookup stops the app at start instead of surfacing
            // later in an upload.
            throw new IllegalStateException("No highscoreServer in the manifest", e);
        }
    }

    public String getTexturePath() {
        return TEXTURE_PATH;
    }

    public float getItemScale() {
        return ITEM_SCALE;
    }

    /**
     * Until a setter runs, these defaults apply: high score 0, music on, sound effects on, and
     * first time true.
     */
    public int getHighScore() {
        return preferences.getInt(KEY_HIGH_SCORE, 0);
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a getter
     * called right after sees the new value.
     */
    public void setHighScore(int highScore) {
        preferences.edit().putInt(KEY_HIGH_SCORE, highScore).apply();
    }

    public boolean isMusic() {
        return preferences.getBoolean(KEY_MUSIC, true);
    }

    public void setMusic(boolean music) {
        preferences.edit().putBoolean(KEY_MUSIC, music).apply();
    }

    public boolean isSoundEffects() {
        return preferences.getBoolean(KEY_SOUND_EFFECTS, true);
    }

    public void setSoundEffects(boolean soundEffects) {
        preferences.edit().putBoolean(KEY_SOUND_EFFECTS, soundEffects).apply();
    }

    public String getNick() {
        return preferences.getString(KEY_NICK, "");
    }

    public void setNick(String nick) {
        preferences.edit().putString(KEY_NICK, nick).apply();
    }

    public String getEmail() {
        return preferences.getString(KEY_EMAIL, "");
    }

    public void setEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    public boolean isFirstTime() {
        return preferences.getBoolean(KEY_FIRST_TIME, true);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(KEY_FIRST_TIME, firstTime).apply();
    }

    /**
     * A random id made on first use and kept, so the server can tell this device's scores.
     */
    private String getInstallationId() {
        // A null result marks the first call. The new id is then stored, so later calls, including
        // those from the background tasks, return the same value.
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Nick and email are copied at this moment, so a later profile change does not alter this
     * object.
     */
    public ScoreExtended createScore(int score, int playTime, int allowedIn, int allowedOut, int unallowedOut, boolean completed) {
        ScoreExtended scoreExtended = new ScoreExtended();
        scoreExtended.score = score;
        scoreExtended.playTime = playTime;
        scoreExtended.allowedIn = allowedIn;
        scoreExtended.allowedOut = allowedOut;
        scoreExtended.unallowedOut = unallowedOut;
        scoreExtended.completed = completed;
        scoreExtended.nick = getNick();
        scoreExtended.email = getEmail();
        scoreExtended.platform = "android";
        scoreExtended.deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
        scoreExtended.timestamp = System.currentTimeMillis();
        scoreExtended.deviceId = getInstallationId();
        // The digest input joins id, timestamp and score with colons. For example, id abc, time
        // 1000 and score 42 give abc:1000:42. All three values are also sent in the upload JSON.
        scoreExtended.digest = digest(scoreExtended.deviceId + ":" + scoreExtended.timestamp + ":" + score);
        return scoreExtended;
    }

    /**
     * Hex-encodes the SHA-256 of the UTF-8 text. Each of the 32 bytes becomes two lowercase
     * digits, so the result is always 64 characters. %02x prints a byte of -1 as ff and a byte of
     * 10 as 0a.
     */
    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the score in pending_scores, then sends every pending score in the background. A
     * score the server accepts leaves the table; any other stays for the next try.
     */
    public void scheduleScoreForUpload(ScoreExtended score) {
        // The row is stored before the task starts, so the score survives a failed send or the
        // process ending.
        highscoreDBHelper.addPendingScore(score);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The loop sends every row still queued, including rows left by earlier failed
                // attempts. For example, a score stored while the server was down goes out
                // together with the next score scheduled.
                for (ScoreExtended pending : highscoreDBHelper.getPendingScores()) {
                    // Each row has its own try block, so a failed row only logs and the loop moves
                    // on to the remaining rows.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("score", pending.score);
                        json.put("nick", pending.nick);
                        json.put("email", pending.email);
                        json.put("platform", pending.platform);
                        json.put("deviceInfo", pending.deviceInfo);
                        json.put("timestamp", pending.timestamp);
                        json.put("deviceId", pending.deviceId);
                        json.put("playTime", pending.playTime);
                        json.put("allowedIn", pending.allowedIn);
                        json.put("allowedOut", pending.allowedOut);
                        json.put("unallowedOut", pending.unallowedOut);
                        json.put("completed", pending.completed);
                        json.put("digest", pending.digest);
                        // On HttpURLConnection, setDoOutput(true) turns the default GET into a
                        // POST carrying the JSON body.
                        HttpURLConnection connection = (HttpURLConnection) new URL(highscoreServer + "scores").openConnection();
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        OutputStream out = connection.getOutputStream();
                        out.write(json.toString().getBytes("UTF-8"));
                        out.close();
                        // getResponseCode completes the request if needed. Only a 200 deletes the
                        // row; any other status leaves it queued for the next call.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            highscoreDBHelper.deletePendingScore(pending.id);
                        }
                        connection.disconnect();
                    } catch (IOException | JSONException e) {
                        Log.w("DontDOItApp", "score " + pending.id + " not sent", e);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Fetches the top 10 in the background and caches it, marking this device's rows as self.
     * Each call downloads; the flag is not used.
     */
    public void downloadHighscores(boolean force) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The install id goes into the query URL-encoded; a UUID contains only hex
                    // digits and hyphens, so encoding leaves it unchanged.
                    URL url = new URL(highscoreServer + "top10?deviceId=" + URLEncoder.encode(getInstallationId(), "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, read);
                    }
                    in.close();
                    connection.disconnect();
                    // The body is decoded only after the whole stream has been read, so a
                    // multi-byte character split across two buffers still decodes correctly.
                    JSONArray rows = new JSONArray(body.toString("UTF-8"));
                    List<Score> top10 = new ArrayList<Score>();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        Score score = new Score();
                        // A row missing any of these keys throws JSONException. That abandons the
                        // whole download before updateTop10, leaving the cached list as it was.
                        score.position = row.getInt("position");
                        score.nick = row.getString("nick");
                        score.score = row.getInt("score");
                        score.isSelf = row.getBoolean("self");
                        top10.add(score);
                    }
                    highscoreDBHelper.updateTop10(top10);
                } catch (IOException | JSONException e) {
                    Log.w("DontDOItApp", "top 10 not downloaded", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Reads the cached rows only. downloadHighscores refreshes them, but it finishes later on its
     * own thread.
     */
    public List<Score> getTop10() {
        return highscoreDBHelper.getTop10();
    }

    /**
     * Uses one fixed file name in the app's external pictures folder, so each save replaces the
     * previous one. The image is written as JPEG at quality 90.
     */
    public File saveScreenshot(Bitmap bitmap) {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "dontdoit_screenshot.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save screenshot", e);
        }
        return file;
    }
}
