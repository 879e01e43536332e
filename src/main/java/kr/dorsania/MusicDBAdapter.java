/*
 * Keeps the music log in its own SQLite file. open() creates the helper and database that every
 * query, insert, update and delete uses, and close() releases them. insertMusic adds a row and
 * stamps it with the current time, updateMusic later writes weather and place onto that row by its
 * _id, and fetchLimit pages back through the rows by descending _id.
 */
package kr.dorsania;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.dorsania.model.MusicInfo;

/**
 * The music log: one row for each song an alarm played, newest first. The columns stand in the
 * order MusicDBManager.readMusicInfo reads them.
 */
public class MusicDBAdapter {
    private static final String DATABASE_NAME = "zzzi_music.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "music";

    /**
     * Each query returns all of these columns with _id first; adding or moving one shifts the
     * position of every later column for anything that reads the cursor by index.
     */
    private static final String[] COLUMNS = {"_id", "id", "url", "albumArt", "artist", "title",
            "album", "artistId", "albumId", "songId", "songSourceType", "songDesc", "landingUrl",
            "weatherCd", "weatherText", "weatherDegree", "lat", "lon", "placeText", "alarmDate"};

    private final Context context;
    private DatabaseHelper helper;
    /**
     * Null until open(); the fetch, insert, update and delete methods all use db without a check,
     * so calling them before open() throws a NullPointerException.
     */
    private SQLiteDatabase db;

    public MusicDBAdapter(Context context) {
        this.context = context;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids rising and never reuses them, so an older row always has a
            // smaller _id, which the paging in fetchLimit relies on.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER,"
                    + " url TEXT, albumArt TEXT, artist TEXT, title TEXT, album TEXT, artistId TEXT,"
                    + " albumId TEXT, songId TEXT, songSourceType INTEGER, songDesc TEXT,"
                    + " landingUrl TEXT, weatherCd INTEGER, weatherText TEXT, weatherDegree TEXT,"
                    + " lat REAL, lon REAL, placeText TEXT, alarmDate INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public MusicDBAdapter open() {
        helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper also closes db; calling close() before open() does nothing.
        if (helper != null) helper.close();
    }

    /**
     * The newest count rows.
     */
    public Cursor fetchLimit(int count) {
        return fetchLimit(0, count);
    }

    /**
     * The count rows older than row id, newest first; from the newest when id is 0 or less.
     */
    public Cursor fetchLimit(int id, int count) {
        // For example, fetchLimit(41, 20) runs WHERE _id < 41 ORDER BY _id DESC LIMIT 20, which
        // returns rows 40 down to 21 when none are missing; a count of 0 returns an empty cursor.
        return db.query(TABLE, COLUMNS, id > 0 ? "_id < ?" : null,
                id > 0 ? new String[]{String.valueOf(id)} : null, null, null, "_id DESC",
                String.valueOf(count));
    }

    /**
     * Logs a played song, stamped with the time now; returns its row id.
     */
    public long insertMusic(MusicInfo info) {
        ContentValues values = new ContentValues();
        values.put("id", info.id);
        values.put("url", info.url == null ? null : info.url.toString());
        values.put("albumArt", info.albumArt);
        values.put("artist", info.artist);
        values.put("title", info.title);
        values.put("artistId", info.artistId);
        values.put("albumId", info.albumId);
        values.put("songId", info.songId);
        values.put("songSourceType", info.songSourceType);
        values.put("songDesc", info.songDesc);
        values.put("landingUrl", info.landingUrl);
        values.put("weatherCd", info.weatherCd);
        values.put("weatherText", info.weatherText);
        values.put("weatherDegree", info.weatherDegree);
        values.put("lat", info.lat);
        values.put("lon", info.lon);
        values.put("placeText", info.placeText);
        // The time is also written back into the caller's object, so the caller holds the same
        // alarmDate that was stored.
        info.alarmDate = System.currentTimeMillis();
        values.put("alarmDate", info.alarmDate);
        // Returns -1 instead of throwing when the row cannot be written.
        return db.insert(TABLE, null, values);
    }

    /**
     * Writes the weather of the morning onto a logged song.
     */
    public boolean updateMusic(long id, int weatherCd, String weatherText, String weatherDegree,
                               double lat, double lon, String placeText) {
        ContentValues values = new ContentValues();
        values.put("weatherCd", weatherCd);
        values.put("weatherText", weatherText);
        values.put("weatherDegree", weatherDegree);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("placeText", placeText);
        // True only when a row with this _id exists; an id of -1 from a failed insert matches no
        // row and returns false.
        return db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Empties the log; true when a row went.
     */
    public boolean deleteMusic() {
        return db.delete(TABLE, null, null) > 0;
    }
}
