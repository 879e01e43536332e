/*
 * A fake MediaStore content provider. Every query, whatever its URI, selection or sort, returns
 * the same three songs, cut down to the requested columns. Inserts, updates and deletes change
 * nothing.
 */
package kr.dorsania;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import java.util.Arrays;
import java.util.List;

/** The MediaStore of a phone with three songs in two folders. */
public class PhoneMediaStore extends ContentProvider {
    /**
     * A column's position in this list is the index of its value in each SONGS row. The two must
     * be kept in step.
     */
    private static final List<String> COLUMNS = Arrays.asList(Media._ID, Media.DATA, Media.DISPLAY_NAME,
            Media.ALBUM_ID, Media.TITLE, Media.ARTIST, Media.ARTIST_ID, Media.ALBUM, Media.DURATION);
    /**
     * The three songs sit in two folders: two under /sdcard/Music and one under /sdcard/Alarms.
     * The folder list test counts them as "Music (2)" and "Alarms (1)".
     */
    private static final Object[][] SONGS = {
            {1, "/sdcard/Music/rain.mp3", "rain.mp3", 3, "Rain", "Nimbus", 9, "Sky", 180000},
            {2, "/sdcard/Music/snow.mp3", "snow.mp3", 3, "Snow", "Nimbus", 9, "Sky", 200000},
            {3, "/sdcard/Alarms/wave.mp3", "wave.mp3", 4, "Wave", "Tide", 8, "Sea", 150000},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] song : SONGS) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A column not in COLUMNS gives null. For example, the projection {TITLE, "x"}
                // yields {"Rain", null} for the first song.
                int column = COLUMNS.indexOf(projection[i]);
                row[i] = column < 0 ? null : song[column];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
