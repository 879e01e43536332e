/*
 * Reads saved music rows from the database behind MusicDBAdapter and turns each row into a
 * MusicInfo. Both public methods open the adapter, ask it for a cursor, map every row through
 * readMusicInfo, and close the cursor and the adapter in finally. Each call therefore opens and
 * frees its own connection. Failures are logged, not thrown, so callers always get a list, which
 * is empty when nothing could be read.
 */
package kr.dorsania;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import kr.dorsania.common.ZZZILog;
import kr.dorsania.model.MusicInfo;

public class MusicDBManager {
    
    // ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    // ///////////////////////////////////////////////////////////////////////////
    
    public static ArrayList<MusicInfo> getMusicList(final Context _context, int _id, int _count)
    {
        // The _id and _count values go unchanged to the two-argument fetchLimit, and the result
        // keeps the cursor's row order.
        MusicDBAdapter adapter = new MusicDBAdapter(_context);
        ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
        Cursor cursor = null;
        
        try {
            adapter.open();
            
            cursor = adapter.fetchLimit(_id, _count);
            if ( cursor != null)
            {
                while ( cursor.moveToNext())
                {
                    // Because of the per-row try, a row that fails to map is logged and skipped
                    // while the loop goes on with the next row.
                    try
                    {
                        musicList.add(readMusicInfo(cursor));
                    }
                    catch (Exception e)
                    {
                        ZZZILog.e("MusicDBAdapter", e);
                    }
                }
            }
        } catch (Exception e) {
            // A failure in open or fetchLimit lands here and leaves musicList holding whatever
            // rows were already added.
            ZZZILog.e("MusicDBManager", e);
        } finally {
            // The cursor is closed before the adapter that produced it, and both closes run even
            // after an exception.
            if (cursor != null)
                cursor.close();
            adapter.close();
        }
        
        return musicList;
    }
    
    public static ArrayList<MusicInfo> getMusicLimitList(final Context _context)
    {
        // Same flow as getMusicList, except that the fixed value 20 goes to the one-argument
        // fetchLimit instead of a caller-supplied id and count.
        MusicDBAdapter adapter = new MusicDBAdapter(_context);
        ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
        Cursor cursor = null;
        
        try {
            adapter.open();
            
            cursor = adapter.fetchLimit( 20);
            if ( cursor != null)
            {
                while ( cursor.moveToNext())
                {
                    try
                    {
                        musicList.add(readMusicInfo(cursor));
                    }
                    catch (Exception e)
                    {
                        ZZZILog.e("MusicDBAdapter", e);
                    }
                }
            }
        } catch (Exception e) {
            ZZZILog.e("MusicDBManager", e);
        } finally {
            if (cursor != null)
                cursor.close();
            adapter.close();
        }
        
        return musicList;
    }
   
    /**
     * Maps the current row by column position, not by name, so the query's column order must match
     * this read order: position 0 is _id, 1 is id, 2 is the url, 3 is the album art, 6 is read and
     * dropped, and the last, position 19, is alarmDate, for 20 columns in all.
     */
    private static MusicInfo readMusicInfo( final Cursor _cursor)
    {
        MusicInfo musicInfo = null;
        
        if( _cursor != null)
        {
            try
            {
                // The object is created before any column is read, so an exception part-way
                // through returns a partly filled MusicInfo rather than null. Null comes back only
                // for a null cursor.
                musicInfo = new MusicInfo();
                
                // The post-increment reads position 0 first and moves idx on after every read, so
                // inserting or removing a read shifts every later column.
                int idx = 0;
                int _id = _cursor.getInt( idx++);
                int id = _cursor.getInt( idx++);
                String url = _cursor.getString( idx++);
                String albumArt = _cursor.getString(idx++);
                
                String artist = _cursor.getString( idx++);
                String title = _cursor.getString( idx++);
                // this column is read but not stored
                _cursor.getString( idx++);
                String artistId = _cursor.getString( idx++);
                String albumId = _cursor.getString( idx++);
                String songId = _cursor.getString( idx++);
                int songSourceType = _cursor.getInt( idx++);
                String songDesc = _cursor.getString( idx++);
                String landingUrl = _cursor.getString( idx++);
                int weatherCd = _cursor.getInt( idx++);
                String weatherText = _cursor.getString( idx++);
                String weatherDegree = _cursor.getString( idx++);
                float lat = _cursor.getFloat( idx++);
                float lon = _cursor.getFloat( idx++);
                String placeText = _cursor.getString( idx++);
                long alarmDate = _cursor.getLong( idx++);
                
                musicInfo._id = _id;
                musicInfo.id = id;
                // Only the url is converted, into a Uri; the other text columns are kept as plain
                // strings.
                musicInfo.url = Uri.parse( url);
                musicInfo.artist = artist;
                musicInfo.albumArt = albumArt;
                musicInfo.title = title;
                musicInfo.artistId = artistId;
                musicInfo.albumId = albumId;
                musicInfo.songId = songId;
                musicInfo.songSourceType = songSourceType;
                
                musicInfo.songDesc = songDesc;
                musicInfo.landingUrl = landingUrl;
                musicInfo.weatherCd = weatherCd;
                musicInfo.weatherText = weatherText;
                musicInfo.weatherDegree = weatherDegree;
                musicInfo.lat = lat;
                musicInfo.lon = lon;
                musicInfo.placeText = placeText;
                musicInfo.alarmDate = alarmDate;
                
            } catch (Exception e) {
                ZZZILog.e(MusicDBManager.class.getSimpleName(), e);
            }
        }
        
        return musicInfo;
    }
}
