/*
 * Tests the weather screen and the log detail dialog under Robolectric, with ZZZIServer started
 * once for the class. The logged helper writes a song into the play log through MusicDBAdapter and
 * returns it with its row id. The weather and log screens are then built from intents that carry
 * the alarm and MusicInfo extras. ZZZILogScreen wraps the log dialog and returns the intent that
 * its play button starts. Results are read from views, drawable resource ids, started intents and
 * ShadowLog entries.
 */
package kr.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.MusicInfo;
import server.ZZZIServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherAndLogTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        ZZZIServer.start(ZZZIServer.PORT);
    }

    /**
     * The returned song keeps the row id from insertMusic, so a later updateMusic can target that
     * exact row. Local sources pass 0 as the id.
     */
    private MusicInfo logged(int id, int sourceType, String url, String landingUrl) {
        MusicInfo song = new MusicInfo();
        song.id = id;
        song.title = "Slow Tide";
        song.artist = "Harbour Lights";
        song.songSourceType = sourceType;
        song.url = Uri.parse(url);
        song.landingUrl = landingUrl;
        MusicDBAdapter db = new MusicDBAdapter(context).open();
        song._id = db.insertMusic(song);
        db.close();
        return song;
    }

    /**
     * Every call also logs a new ringtone song and uses the first saved alarm. The address is
     * saved first so the screen reads it on creation.
     */
    private ZZZIWeatherActivity weatherFor(String address) {
        PreferenceUtil.getInstance().putString(context, "location_address", address);
        AlarmInfo alarm = ZZZIAlarmUtil.getAlarms(context).get(0);
        Intent intent = new Intent(context, ZZZIWeatherActivity.class).putExtra("intent.extra.alarm", alarm)
                .putExtra("musicInfo", logged(0, SongSourceType.ZZZIRingTone.getSeq(), "android.resource://kr.dorsania/raw/finalloop", null));
        ZZZIWeatherActivity weather = Robolectric.buildActivity(ZZZIWeatherActivity.class, intent).setup().get();
        MainScreenTest.settle();
        return weather;
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anUnknownPlaceGoesBackToTheSettingPage() {
        // The server has no weather for this place, so the screen finishes and sends the user to
        // the main activity.
        ZZZIWeatherActivity weather = weatherFor("Atlantis,Deep");
        assertTrue(weather.isFinishing());
        assertEquals(ZZZIMainFragmentActivity.class.getName(), shadowOf(weather).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fahrenheitConvertsBothEndsAndKoreanKeepsThePlaceOrder() {
        // With the Fahrenheit key on, both ends of the range are shown converted.
        PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_fahrenheight", true);
        ZZZIWeatherActivity weather = weatherFor("Busan,Haeundae");
        assertEquals("46~57°", text(weather, R.id.text_cur_degree));
        // The address is split at the comma. The default locale shows the second part first.
        assertEquals("Haeundae", text(weather, R.id.text_place_1));
        assertEquals("Busan", text(weather, R.id.text_place_2));
        assertEquals(R.drawable.whe_bg_05, shadowOf(((ImageView) weather.findViewById(R.id.img_weather_bg)).getDrawable()).getCreatedFromResId());

        // The "ko" qualifier applies to activities built after this point, and they keep the saved
        // address order.
        RuntimeEnvironment.setQualifiers("ko");
        weather = weatherFor("Busan,Haeundae");
        assertEquals("Busan", text(weather, R.id.text_place_1));
        assertEquals("Haeundae", text(weather, R.id.text_place_2));
    }

    private ZZZILogScreen openLog(MusicInfo song) {
        Intent intent = new Intent(context, ZZZIAlarmLogDialog.class).putExtra("MusicInfo", song);
        return new ZZZILogScreen(Robolectric.buildActivity(ZZZIAlarmLogDialog.class, intent).setup().get());
    }

    /** The log detail screen of one song. */
    private static class ZZZILogScreen {
        final ZZZIAlarmLogDialog activity;

        ZZZILogScreen(ZZZIAlarmLogDialog activity) {
            this.activity = activity;
        }

        /**
         * Clicks play and returns the activity intent that the click started.
         */
        Intent play() {
            activity.findViewById(R.id.btn_play).performClick();
            return shadowOf(activity).getNextStartedActivity();
        }
    }

    @Test
    public void theLogShowsTheMorningAndPlayOpensTheSongsPlace() {
        MusicInfo stream = logged(102, SongSourceType.SoundCloud.getSeq(), "http://127.0.0.1:8765/stream/102.wav", "http://127.0.0.1:8765/track/102");
        MusicDBAdapter db = new MusicDBAdapter(context).open();
        // Stores weather code 11, the text, the "8~14" range, the position and the place on the
        // logged row. The song is then read back so the screen gets these fields from the
        // database.
        db.updateMusic(stream._id, 11, "Showers", "8~14", 35.1, 129.0, "Haeundae Busan");
        db.close();
        stream = MusicDBManager.getMusicLimitList(context).get(0);

        ZZZILogScreen log = openLog(stream);
        assertEquals("8~14°", text(log.activity, R.id.text_weather));
        assertEquals("Slow Tide", text(log.activity, R.id.text_album_title));
        // A streamed song opens its landing page in a viewer, not its stream URL.
        Intent browser = log.play();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8765/track/102", browser.getDataString());

        Intent mp3 = openLog(logged(0, SongSourceType.InnerMp3.getSeq(), "/sdcard/Music/rain.mp3", null)).play();
        assertEquals("/sdcard/Music/rain.mp3", mp3.getDataString());
        assertEquals("audio/*", mp3.getType());

        // A ringtone ignores its stored URL and always opens the app's raw resource.
        Intent ringtone = openLog(logged(0, SongSourceType.ZZZIRingTone.getSeq(), "content://old", null)).play();
        assertEquals("android.resource://kr.dorsania/raw/finalloop", ringtone.getDataString());
    }

    @Test
    public void weatherCodesPickTheirIconAndBackgroundAtTheEdges() {
        // Each case is {weather code, icon resource, background resource}. Codes 0, 5 and 47 have
        // their own icons, while 48 gets whe_icon_32.
        int[][] cases = {{0, R.drawable.whe_icon_01, R.drawable.share_01_whe_bg_07}, {5, R.drawable.whe_icon_05, R.drawable.share_01_whe_bg_06},
                {47, R.drawable.whe_icon_47, R.drawable.share_01_whe_bg_07}, {48, R.drawable.whe_icon_32, R.drawable.share_01_whe_bg_00}};
        for (int[] c : cases) {
            MusicInfo song = logged(0, SongSourceType.InnerMp3.getSeq(), "/sdcard/a.mp3", null);
            // The weather fields are set only on the object sent in the intent, not in the
            // database.
            song.weatherCd = c[0];
            song.weatherText = "text";
            song.weatherDegree = "1~2";
            ZZZILogScreen log = openLog(song);
            assertEquals(c[1], shadowOf(((ImageView) log.activity.findViewById(R.id.img_weather)).getDrawable()).getCreatedFromResId());
            assertEquals(c[2], shadowOf(((ImageView) log.activity.findViewById(R.id.weather_bg)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void shareHandsTheCapturedLogAndACaptionOn() {
        MusicInfo song = logged(101, SongSourceType.SoundCloud.getSeq(), "http://127.0.0.1:8765/stream/101.wav", "http://127.0.0.1:8765/track/101");
        ZZZILogScreen log = openLog(song);
        log.activity.findViewById(R.id.btn_facebook).performClick();
        // The share is confirmed, then the main looper is advanced 1500 ms so the delayed share
        // step runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        String shared = null;
        // The last ShareDialog log line holds the shared image size and the caption: title,
        // artist, landing URL and the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareDialog")) shared = item.msg;
        assertEquals("photo 320x320 : I woke up to Slow Tide by Harbour Lights. http://127.0.0.1:8765/track/101\n#zzzi", shared);
        // The dialog finishes itself once the share is handed on.
        assertTrue(log.activity.isFinishing());
    }
}
