package kr.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.dorsania.model.MusicInfo;
import server.ZZZIServer;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectorTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        ZZZIServer.start(ZZZIServer.PORT);
    }

    /** A phone with one song on it, as MediaStore lists it. */
    public static class OneSongMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{7, "/sdcard/Music/rain.mp3", "rain.mp3", 3, "Rain", "Nimbus", 9, 180000});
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

    private void logPlayed(MusicInfo song) {
        MusicDBAdapter db = new MusicDBAdapter(context).open();
        db.insertMusic(song);
        db.close();
    }

    @Test
    public void theServerPicksATrackNotPlayedYetThenSendsToLocalMusic() {
        MusicInfo first = MusicSelector.getStreamMusic(context, null, true);
        assertEquals(101, first.id);
        assertEquals(SongSourceType.SoundCloud.getSeq(), first.songSourceType);
        assertEquals("http://127.0.0.1:8765/art/101.png", first.albumArt);
        logPlayed(first);
        assertEquals(102, MusicSelector.getStreamMusic(context, null, true).id);

        for (int id = 102; id <= 103; id++) {
            MusicInfo song = new MusicInfo();
            song.id = id;
            logPlayed(song);
        }
        MusicInfo mp3 = new MusicInfo();
        assertSame(mp3, MusicSelector.getStreamMusic(context, mp3, true));
        assertEquals(SongSourceType.ZZZIRingTone.getSeq(), MusicSelector.getStreamMusic(context, null, true).songSourceType);
    }

    @Test
    public void mp3OnlyPlaysASongOnThePhoneAndBothOnlyModesTheAppRingtone() {
        Robolectric.setupContentProvider(OneSongMediaStore.class, MediaStore.AUTHORITY);
        MusicInfo mp3 = MusicSelector.getMusic(context, SongSourceType.InnerMp3);
        assertEquals("Rain", mp3.title);
        assertEquals(SongSourceType.InnerMp3.getSeq(), mp3.songSourceType);
        assertEquals(-1, mp3.weatherCd);

        MusicInfo ringtone = MusicSelector.getMusic(context, SongSourceType.ZZZIRingTone);
        assertEquals(SongSourceType.ZZZIRingTone.getSeq(), ringtone.songSourceType);
        assertEquals("android.resource://kr.dorsania/raw/finalloop", ringtone.url.toString());
    }
}
