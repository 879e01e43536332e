/*
 * Checks which song MusicSelector picks, against a local ZZZIServer started once for the class.
 * Songs are recorded as played by writing them through MusicDBAdapter, and the selector then skips
 * them. The first test logs the streamed tracks one by one until the server has none left and the
 * selector falls back. The second test registers PhoneMediaStore as the MediaStore provider, so
 * the phone-mp3 pick reads its three fixed rows.
 */
package kr.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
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

    /**
     * Each call opens its own adapter and closes it after one insert, so a row is written before
     * the next selector call reads the log.
     */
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
        // Once track 101 is logged as played, the next pick moves on to 102.
        logPlayed(first);
        assertEquals(102, MusicSelector.getStreamMusic(context, null, true).id);

        // With 102 and 103 also logged, no server track is left unplayed.
        for (int id = 102; id <= 103; id++) {
            MusicInfo song = new MusicInfo();
            song.id = id;
            logPlayed(song);
        }
        MusicInfo mp3 = new MusicInfo();
        // The same object passed in comes back, not a copy; with null, the ringtone is chosen
        // instead.
        assertSame(mp3, MusicSelector.getStreamMusic(context, mp3, true));
        assertEquals(SongSourceType.ZZZIRingTone.getSeq(), MusicSelector.getStreamMusic(context, null, true).songSourceType);
    }

    @Test
    public void mp3OnlyPlaysASongOnThePhoneAndBothOnlyModesTheAppRingtone() {
        // Without this provider, the mp3 query would find no songs.
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        MusicInfo mp3 = MusicSelector.getMusic(context, SongSourceType.InnerMp3);
        assertEquals("Rain", mp3.title);
        assertEquals(SongSourceType.InnerMp3.getSeq(), mp3.songSourceType);
        // A phone mp3 carries no weather, so weatherCd stays -1.
        assertEquals(-1, mp3.weatherCd);

        MusicInfo ringtone = MusicSelector.getMusic(context, SongSourceType.ZZZIRingTone);
        assertEquals(SongSourceType.ZZZIRingTone.getSeq(), ringtone.songSourceType);
        assertEquals("android.resource://kr.dorsania/raw/finalloop", ringtone.url.toString());
    }
}
