package kr.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import kr.dorsania.model.MusicInfo;

@RunWith(RobolectricTestRunner.class)
public class MusicLogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private long log(String title) {
        MusicInfo info = new MusicInfo();
        info.title = title;
        info.url = Uri.parse("http://127.0.0.1/" + title);
        info.songSourceType = SongSourceType.SoundCloud.getSeq();
        MusicDBAdapter adapter = new MusicDBAdapter(context).open();
        long id = adapter.insertMusic(info);
        adapter.close();
        return id;
    }

    @Test
    public void insertStampsTheDateAndTheWeatherLandsOnItsRow() {
        long before = System.currentTimeMillis();
        long id = log("song");
        MusicDBAdapter adapter = new MusicDBAdapter(context).open();
        assertTrue(adapter.updateMusic(id, 3, "Rain", "3~9", 37.5, 127.0, "Seoul Jung-gu"));
        adapter.close();

        MusicInfo read = MusicDBManager.getMusicList(context, 0, 10).get(0);
        assertEquals(id, read._id);
        assertEquals("song", read.title);
        assertEquals(Uri.parse("http://127.0.0.1/song"), read.url);
        assertEquals(SongSourceType.SoundCloud.getSeq(), read.songSourceType);
        assertTrue(read.alarmDate >= before);
        assertEquals(3, read.weatherCd);
        assertEquals("Rain", read.weatherText);
        assertEquals("3~9", read.weatherDegree);
        assertEquals(37.5f, read.lat, 0.001f);
        assertEquals("Seoul Jung-gu", read.placeText);
    }

    @Test
    public void listIsNewestFirstAndPagesToOlderRows() {
        for (int i = 0; i < 5; i++) log("song" + i);

        ArrayList<MusicInfo> first = MusicDBManager.getMusicList(context, 0, 2);
        assertEquals("song4", first.get(0).title);
        assertEquals("song3", first.get(1).title);
        ArrayList<MusicInfo> next = MusicDBManager.getMusicList(context, (int) first.get(1)._id, 2);
        assertEquals("song2", next.get(0).title);
        assertEquals("song1", next.get(1).title);
        assertEquals(5, MusicDBManager.getMusicLimitList(context).size());
    }

    @Test
    public void deleteEmptiesTheLog() {
        log("song");
        MusicDBAdapter adapter = new MusicDBAdapter(context).open();
        assertTrue(adapter.deleteMusic());
        assertFalse(adapter.deleteMusic());
        adapter.close();
        assertTrue(MusicDBManager.getMusicList(context, 0, 10).isEmpty());
    }
}
