/*
 * Serves the alarm table through its own SQLite file, which is created on first access with a
 * single default alarm. query, update and delete all pass the uri through where and args, so a uri
 * ending in an id acts on that one row, while the collection uri uses the caller's selection.
 * insert ignores the uri path and returns the new row's uri under CONTENT_URI.
 */
package kr.dorsania;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarms: content://kr.dorsania.alarm/alarm for all of them, with "/id" appended for one. A
 * fresh install holds one alarm, the wood object (alarmseq 0), off.
 */
public class ZZZIAlarmProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://kr.dorsania.alarm/alarm");
    private static final String TABLE = "alarms";

    /**
     * Only the helper is made in onCreate; the database itself opens on the first query or change.
     */
    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(ContentProvider provider) {
            super(provider.getContext(), "zzzi_alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id
            // of the highest row after that row is deleted.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, hour INTEGER,"
                    + " minutes INTEGER, daysofweek INTEGER, alarmtime INTEGER, alarmseq INTEGER,"
                    + " vibrate INTEGER)");
            ContentValues values = new ContentValues();
            values.put("enabled", 0);
            values.put("hour", 7);
            values.put("minutes", 0);
            values.put("daysofweek", 0);
            values.put("alarmtime", 0);
            values.put("alarmseq", 0);
            values.put("vibrate", 1);
            db.insert(TABLE, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(this);
        return true;
    }

    /**
     * A "/id" uri selects its row, in place of the selection given.
     */
    private static String where(Uri uri, String selection) {
        // CONTENT_URI has one path segment, "alarm", while ".../alarm/3" has two, so that row is
        // matched by its last segment, 3.
        return uri.getPathSegments().size() < 2 ? selection : "_id=?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() < 2 ? selectionArgs : new String[]{uri.getLastPathSegment()};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows come back in _id order unless the caller passes a sort order.
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder == null ? "_id" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite reports a failed insert as -1, and this turns it into a null uri.
        return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
