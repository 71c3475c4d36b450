/*
 * Keeps two SQLite tables. pending_scores holds full score submissions with a local row id. top10
 * holds a cached leaderboard that is always replaced as a whole. Every public method is
 * synchronized on the helper, so calls from different threads run one at a time. Raising
 * DATABASE_VERSION drops and recreates both tables, which discards all rows.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HighscoreDBHelper extends SQLiteOpenHelper{

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "Scores";
    private static final String TABLE_PENDING_SCORES = "pending_scores";
    private static final String TABLE_TOP10 = "top10";

    private static final String KEY_ID = "id";
    private static final String KEY_SCORE = "score";
    private static final String KEY_NICK = "nick";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_DEVICE_INFO = "deviceInfo";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_PLAYTIME = "playTime";
    private static final String KEY_ALLOWED_IN = "allowedIn";
    private static final String KEY_ALLOWED_OUT = "allowedOut";
    private static final String KEY_UNALLOWED_OUT = "unallowedOut";
    private static final String KEY_COMPLETED = "completed";
    private static final String KEY_DIGEST = "digest";

    private static final String KEY_POSITION = "position";
    private static final String KEY_SELF = "self";

    /**
     * Every column except id is NOT NULL, so inserting a score with a null string field fails.
     */
    private static final String CREATE_PENDING_SCORES = "create table " + TABLE_PENDING_SCORES + " ( " +
            KEY_ID +            " integer primary key autoincrement, " +
            KEY_SCORE +         " integer not null, " +
            KEY_NICK +          " text not null, " +
            KEY_EMAIL +         " text not null, " +
            KEY_PLATFORM +      " text not null, " +
            KEY_DEVICE_INFO +   " text not null, " +
            KEY_TIMESTAMP +     " integer not null, " +
            KEY_DEVICE_ID +     " text not null, " +
            KEY_PLAYTIME +      " integer not null, " +
            KEY_ALLOWED_IN +    " integer not null, " +
            KEY_ALLOWED_OUT +   " integer not null, " +
            KEY_UNALLOWED_OUT + " integer not null, " +
            KEY_COMPLETED +     " integer not null, " +
            KEY_DIGEST +        " text not null" +
            " )";

    /**
     * No key here; rows are only ever cleared and rewritten together by updateTop10.
     */
    private static final String CREATE_TOP10 = "create table " + TABLE_TOP10 + " (" +
            KEY_SCORE + " integer not null, " +
            KEY_NICK +  " text not null, " +
            KEY_POSITION + " integer not null, " +
            KEY_SELF +  " integer not null" +
            " )";

    public HighscoreDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PENDING_SCORES);
        db.execSQL(CREATE_TOP10);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing pending scores and the cached leaderboard are lost on any version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PENDING_SCORES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOP10);
        onCreate(db);
    }

    /**
     * Reads every pending row into a new ScoreExtended, looking up each column by name. It returns
     * an empty list when the table is empty, and the cursor is closed even if reading throws.
     */
    public synchronized List<ScoreExtended> getPendingScores() {
        List<ScoreExtended> scores = new ArrayList<ScoreExtended>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PENDING_SCORES, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ScoreExtended score = new ScoreExtended();
                        score.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                        score.score = cursor.getInt(cursor.getColumnIndex(KEY_SCORE));
                        score.nick = cursor.getString(cursor.getColumnIndex(KEY_NICK));
                        score.email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL));
                        score.platform = cursor.getString(cursor.getColumnIndex(KEY_PLATFORM));
                        score.deviceInfo = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_INFO));
                        score.timestamp = cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP));
                        score.deviceId = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
                        score.playTime = cursor.getInt(cursor.getColumnIndex(KEY_PLAYTIME));
                        score.allowedIn = cursor.getInt(cursor.getColumnIndex(KEY_ALLOWED_IN));
                        score.allowedOut = cursor.getInt(cursor.getColumnIndex(KEY_ALLOWED_OUT));
                        score.unallowedOut = cursor.getInt(cursor.getColumnIndex(KEY_UNALLOWED_OUT));
                        // Stored as 0 or 1; any positive value reads back as true.
                        score.completed = cursor.getInt(cursor.getColumnIndex(KEY_COMPLETED)) > 0;
                        score.digest = cursor.getString(cursor.getColumnIndex(KEY_DIGEST));
                        scores.add(score);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return scores;
    }

    /**
     * The query has no ORDER BY, so rows come back in SQLite's order; the position field carries
     * the rank. An empty table gives an empty list.
     */
    public synchronized List<Score> getTop10() {
        List<Score> scores = new ArrayList<Score>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TOP10, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Score score = new Score();
                        score.score = cursor.getInt(cursor.getColumnIndex(KEY_SCORE));
                        score.nick = cursor.getString(cursor.getColumnIndex(KEY_NICK));
                        score.position = cursor.getInt(cursor.getColumnIndex(KEY_POSITION));
                        score.isSelf = cursor.getInt(cursor.getColumnIndex(KEY_SELF)) > 0;
                        scores.add(score);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return scores;
    }

    /**
     * Deletes all rows, then inserts one row per list entry. An empty list just clears the table.
     * The delete and the inserts are separate statements with no transaction around them, and
     * SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
     */
    public synchronized void updateTop10(List<Score> scores) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_TOP10, null, null);
        for (Score score : scores) {
            ContentValues values = new ContentValues();
            values.put(KEY_SCORE, score.score);
            values.put(KEY_NICK, score.nick);
            values.put(KEY_POSITION, score.position);
            values.put(KEY_SELF, score.isSelf ? 1 : 0); // SQLite has no boolean values
            db.insert(TABLE_TOP10, null, values);
        }
    }

    public synchronized void addPendingScore(ScoreExtended score) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SCORE, score.score);
        values.put(KEY_NICK, score.nick);
        values.put(KEY_EMAIL, score.email);
        values.put(KEY_PLATFORM, score.platform);
        values.put(KEY_DEVICE_INFO, score.deviceInfo);
        values.put(KEY_TIMESTAMP, score.timestamp);
        values.put(KEY_DEVICE_ID, score.deviceId);
        values.put(KEY_PLAYTIME, score.playTime);
        values.put(KEY_ALLOWED_IN, score.allowedIn);
        values.put(KEY_ALLOWED_OUT, score.allowedOut);
        values.put(KEY_UNALLOWED_OUT, score.unallowedOut);
        values.put(KEY_COMPLETED, score.completed ? 1 : 0); // SQLite has no boolean values
        values.put(KEY_DIGEST, score.digest);

        // insertOrThrow throws SQLException on a failed insert, such as a null nick breaking a NOT
        // NULL rule. The returned id is the autoincrement key that deletePendingScore takes.
        long id = db.insertOrThrow(TABLE_PENDING_SCORES, null, values);
        Log.d("HighscoreDBHelper", "added pending score: id = " + id);
    }

    public synchronized void deletePendingScore(int id) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes nothing if no row has this id.
        db.delete(TABLE_PENDING_SCORES, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }
}
