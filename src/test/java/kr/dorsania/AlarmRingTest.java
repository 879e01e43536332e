/*
 * Robolectric tests that drive the alarm screen from alert to wake-up. A local test server is
 * started once for the class. setUp makes the first stored alarm an enabled one two hours ahead.
 * ring() brings up the music service and the alarm screen as an alert would. Tests then act
 * through views and synthetic touches, and check the music log, broadcasts, scheduled AlarmManager
 * alarms, toasts, dialogs and started activities. tearDown destroys whatever screen and service a
 * test created, and most tests call stop() to halt the music first.
 */
package kr.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.MusicInfo;
import kr.dorsania.setting.ZZZISettingActivity;
import server.ZZZIServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ZZZIAlarmActivity activity;
    private ActivityController<ZZZIAlarmActivity> ringing;
    private ServiceController<ZZZIMusicService> service;
    private AlarmInfo alarm;

    @BeforeClass
    public static void startServer() throws Exception {
        ZZZIServer.start(ZZZIServer.PORT);
    }

    @Before
    public void setUp() {
        MainScreenTest.knowAllMedia();
        // get(0) needs at least one alarm in the provider when the test starts.
        alarm = ZZZIAlarmUtil.getAlarms(context).get(0);
        alarm.enabled = true;
        // (hour + 2) % 24 keeps the hour within 0 to 23; at 23 h it gives 1.
        alarm.hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        ZZZIAlarmUtil.saveAlarm(context, alarm);
    }

    /** The host ends the screen and the service, and with them their timers, after each test. */
    @After
    public void tearDown() {
        // The screen goes through pause and stop before destroy, in the framework's order, so its
        // closing callbacks run as they would on a device.
        if (ringing != null) ringing.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /**
     * The alert as the receiver sends it. The host's part: the music service runs and is bound
     * to the screen, and it gets the start the screen asks for.
     */
    private void ring() {
        // The service is only created here; its start command is delivered further down, once the
        // screen has asked for it.
        service = Robolectric.buildService(ZZZIMusicService.class).create();
        // Registers the service's own binder for the intent the screen binds with, so the screen's
        // bindService connects to this instance.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, ZZZIMusicService.class).setPackage(context.getPackageName()),
                new ComponentName(context, ZZZIMusicService.class), service.get().onBind(null));
        // The extras are those of an alert: the alarm under "intent.extra.alarm" and "from" set to
        // "receiver", where gotoTestAlarm sends "test".
        Intent alert = new Intent(context, ZZZIAlarmActivity.class).putExtra("intent.extra.alarm", alarm)
                .putExtra("from", "receiver");
        ringing = Robolectric.buildActivity(ZZZIAlarmActivity.class, alert).setup();
        activity = ringing.get();
        Intent start;
        // Takes started-service intents off the queue, skipping those without a component or for
        // another class, until the music service's start appears.
        do {
            start = shadowOf(context).getNextStartedService();
        } while (start.getComponent() == null || !ZZZIMusicService.class.getName().equals(start.getComponent().getClassName()));
        // Flags 0 and start id 1, as for the first start of the service.
        service.withIntent(start).startCommand(0, 1);
        MainScreenTest.settle();
    }

    private void stop() {
        MusicPlayer.getInstance(context, null).stopMusic();
    }

    /** Turns the alarm screen's handle by degrees in 5 degree steps and lets go. */
    private void turnHandle(double degrees) {
        View handle = activity.findViewById(R.id.layout_rotate);
        // r is 80% of the smaller half-size, so every touch point stays inside the view and well
        // away from the centre, where the angle would jump.
        float cx = handle.getWidth() / 2f, cy = handle.getHeight() / 2f, r = Math.min(cx, cy) * 0.8f;
        long down = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, cx, cy, r, 0));
        // 5-degree steps keep each move far below 180, so the handle's wrap correction reads every
        // step in the intended direction; for 91 the moves go to 5, 10 … 90 and then 91.
        int step = degrees > 0 ? 5 : -5;
        for (int a = step; Math.abs(a) < Math.abs(degrees); a += step) {
            handle.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, cx, cy, r, a));
        }
        // The last move lands exactly on the target, and the up event is sent at the same point,
        // so the view reports the full angle on release.
        handle.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, cx, cy, r, degrees));
        handle.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, cx, cy, r, degrees));
        MainScreenTest.settle();
    }

    private static MotionEvent touch(long down, int action, float cx, float cy, float r, double degrees) {
        double rad = Math.toRadians(degrees);
        // The point at distance r and the given angle clockwise from 12 o'clock: x grows with sin,
        // and y shrinks with cos because screen y points down; 90 degrees gives (cx + r, cy).
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                (float) (cx + r * Math.sin(rad)), (float) (cy - r * Math.cos(rad)), 0);
    }

    /** Closes the snooze countdown, its timer with it, so that the screen may snooze again. */
    private static void closeSnooze() {
        // The cast expects the latest dialog to be the snooze countdown.
        ZZZISnoozeDialog snooze = (ZZZISnoozeDialog) ShadowDialog.getLatestDialog();
        snooze.cancelSnoozeTimer();
        snooze.dismiss();
    }

    private long nextAlert() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs();
    }

    private Intent lastBroadcast(String action) {
        // Later matches overwrite earlier ones, so the newest broadcast with that action wins;
        // null when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    @Test
    public void theAlertPlaysTheServersSongLogsItAndShowsIt() {
        ring();
        // A foreground notification shows that the service went to the foreground on its start
        // command.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        ArrayList<MusicInfo> log = MusicDBManager.getMusicLimitList(context);
        assertEquals(1, log.size());
        assertEquals("Morning Light", log.get(0).title);
        assertEquals(SongSourceType.SoundCloud.getSeq(), log.get(0).songSourceType);
        // The prepared broadcast carries the song under "music_info_extra"; its url points at the
        // local test server.
        MusicInfo prepared = lastBroadcast(ZZZIAlarmActivity.ACTION_ALARM_MUSIC_PREPARED).getParcelableExtra("music_info_extra");
        assertEquals("http://127.0.0.1:8765/stream/101.wav", prepared.url.toString());

        assertEquals("Morning Light", ((TextView) activity.findViewById(R.id.text_music_title)).getText().toString());
        assertEquals("Dawn Quartet", ((TextView) activity.findViewById(R.id.text_music_artist)).getText().toString());
        // Once the song is shown, the loading view is gone, and the ad shows while the ad-free
        // item is not owned.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progress_loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        stop();
    }

    @Test
    public void wifiOnlyOnAPhoneWithoutWifiPlaysASongOnThePhone() {
        PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_wifi", true);
        // Wi-Fi-only is on and the phone has no Wi-Fi network info, so the song must come from the
        // phone's MediaStore, registered next.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        ring();
        assertEquals(SongSourceType.InnerMp3.getSeq(), MusicDBManager.getMusicLimitList(context).get(0).songSourceType);
        stop();
    }

    @Test
    public void theAdStaysHiddenOnceTheAdFreeItemIsOwned() {
        BillingServiceStandIn playStore = new BillingServiceStandIn();
        SettingsTest.installPlayStore(playStore);
        playStore.own("zzzi_item_adfree");
        // The settings screen's support item is clicked before the alert, with the ad-free item
        // already owned; the ring must then keep the ad hidden.
        Robolectric.buildActivity(ZZZISettingActivity.class).setup().get().findViewById(R.id.setting_support_developer).performClick();
        MainScreenTest.settle();
        ring();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        stop();
    }

    @Test
    public void theHandleSnoozesByItsBandsAndTheOffButtonCancels() {
        ring();
        // 89 degrees is under a quarter turn, so the handle springs back and no snooze dialog
        // opens.
        turnHandle(89);
        assertNull(ShadowDialog.getLatestDialog());

        long before = System.currentTimeMillis();
        turnHandle(91);
        // The three turns show the bands: 91 degrees gives 15 minutes, -181 gives 10, and 271
        // gives 5; each check allows 5 seconds of slack.
        assertEquals(before + 15 * 60000, nextAlert(), 5000.0);
        assertEquals("Snooze for 15 minutes", ShadowToast.getTextOfLatestToast());
        closeSnooze();

        turnHandle(-181);
        assertEquals(System.currentTimeMillis() + 10 * 60000, nextAlert(), 5000.0);
        closeSnooze();

        turnHandle(271);
        assertEquals(System.currentTimeMillis() + 5 * 60000, nextAlert(), 5000.0);
        Dialog snooze = ShadowDialog.getLatestDialog();
        assertTrue(snooze instanceof ZZZISnoozeDialog);

        // The third child of the snooze layout is taken as the banner; the countdown text must sit
        // wholly below it.
        View banner = ((ViewGroup) snooze.findViewById(R.id.layout_snooze_alarm)).getChildAt(2);
        assertTrue(snooze.findViewById(R.id.text_snooze_time).getTop() >= banner.getBottom());

        // The off button ends the alarm for good: disabled in the provider, no AlarmManager alarm
        // left, and the greeting toast shown.
        snooze.findViewById(R.id.text_off).performClick();
        MainScreenTest.settle();
        assertFalse(ZZZIAlarmUtil.getAlarm(context.getContentResolver(), alarm.id).enabled);
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals("Good morning!", ShadowToast.getTextOfLatestToast());
        stop();
    }

    @Test
    public void debugModeSnoozesForThirtySeconds() {
        // The same key SettingManager.setDebugMode writes; with it on, a 91-degree turn snoozes
        // for 30000 ms instead of 15 minutes.
        PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_debug_mode", true);
        ring();
        turnHandle(91);
        assertEquals(System.currentTimeMillis() + 30000, nextAlert(), 5000.0);
        stop();
    }

    @Test
    public void aFullTurnStopsTheMusicReleasesTheAlarmAndAsksForTheLocation() {
        ring();
        // 365 degrees is past a full turn: the alarm is turned off, the service stops itself, one
        // notification remains, and the location consent dialog opens.
        turnHandle(365);

        assertFalse(ZZZIAlarmUtil.getAlarm(context.getContentResolver(), alarm.id).enabled);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Good morning!", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.request_location_save), shadowOf(consent).getMessage().toString());

        // Declining the consent sends the screen to the main screen and finishes it.
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper's pending work, so the effects of the click have happened before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ZZZIMainFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlayerErrorBeforeTheStreamPlaysFallsBackToTheAppRingtoneForGood() throws Exception {
        // This must equal the data source the player is given, so the comparisons below pick out
        // the stream's player.
        final DataSource stream = DataSource.toDataSource(context, Uri.parse("http://127.0.0.1:8765/stream/101.wav"));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The stream gets a preparation delay of -1, which leaves it unprepared in
                // Robolectric, while every other source prepares at once; all last 60000 ms.
                return new ShadowMediaPlayer.MediaInfo(60000, dataSource.equals(stream) ? -1 : 0);
            }
        });
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        ring();
        // Loops over a copy because handling the error can create the fallback player, which the
        // create listener adds to players during the loop.
        for (ShadowMediaPlayer player : new ArrayList<>(players)) {
            if (stream.equals(player.getDataSource())) player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        // Runs the main-looper work due within the next 100 ms, long enough for the error
        // broadcast and screen update.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        MusicInfo fallback = lastBroadcast(ZZZIAlarmActivity.ACTION_ALARM_MUSIC_ERROR).getParcelableExtra("music_info_extra");
        assertEquals(SongSourceType.ZZZIRingTone.getSeq(), fallback.songSourceType);
        assertEquals("android.resource://kr.dorsania/raw/finalloop", fallback.url.toString());
        assertEquals("ERROR!!!", ((TextView) activity.findViewById(R.id.text_music_title)).getText().toString());
        // The private static timeoutTimer is read by reflection; null means no timeout clock is
        // left running after the fallback.
        Field timeout = MusicPlayer.class.getDeclaredField("timeoutTimer");
        timeout.setAccessible(true);
        assertNull(timeout.get(null));
        stop();
    }

    private static int timerThreads() {
        int count = 0;
        // java.util.Timer names its threads "Timer-" plus a number unless given a name, so this
        // counts live timer threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) count++;
        }
        return count;
    }

    @Test
    public void theScreenSnoozesBeforeItsServiceBindsAndLeavesNoClockTickingOnceClosed() throws Exception {
        int timers = timerThreads();
        // Launched without ring() and without "from": no service is bound or started, so the
        // snooze below happens before any service connection.
        ActivityController<ZZZIAlarmActivity> screen = Robolectric.buildActivity(ZZZIAlarmActivity.class,
                new Intent(context, ZZZIAlarmActivity.class).putExtra("intent.extra.alarm", alarm)).setup();
        activity = screen.get();
        MainScreenTest.settle();
        activity.onBackPressed();
        turnHandle(91);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ZZZISnoozeDialog);
        assertEquals(System.currentTimeMillis() + 15 * 60000, nextAlert(), 5000.0);

        // Several pause and resume rounds before destroy; the 200 ms sleep lets cancelled timer
        // threads end before the count is compared with the baseline.
        screen.pause().resume().pause().resume().pause().stop().destroy();
        Thread.sleep(200);
        assertTrue(timerThreads() <= timers);
    }

    /** The geocoder of a phone in Seoul. */
    @Implements(Geocoder.class)
    public static class SeoulGeocoder {
        /**
         * Answers any coordinates with one address whose admin area and locality are set; the test
         * expects them joined as "Seoul Jung-gu" on the map, "Seoul,Jung-gu" in the preferences
         * and "Jung-gu Seoul" in the log.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.US);
            place.setAdminArea("Seoul");
            place.setLocality("Jung-gu");
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = SeoulGeocoder.class)
    public void theLocationConsentLeadsThroughTheMapToTheWeatherOfTheMorning() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.56);
        here.setLongitude(126.97);
        // A last known network location lets the map place the phone without waiting for a fix.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ring();
        turnHandle(365);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainScreenTest.answerPermissionPrompt(true);

        ShadowActivity.IntentForResult toMap = shadowOf(activity).getNextStartedActivityForResult();
        // The alarm screen opens the map for a result under request code 1000.
        assertEquals(1000, toMap.requestCode);
        ZZZIMapActivity map = Robolectric.buildActivity(ZZZIMapActivity.class, toMap.intent).setup().get();
        MainScreenTest.settle();
        assertEquals("Seoul Jung-gu", ((TextView) map.findViewById(R.id.text_address)).getText().toString());
        map.findViewById(R.id.btn_confirm).performClick();
        // Confirming sets RESULT_OK and saves the address and the "lat,long" pair in preferences.
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals("Seoul,Jung-gu", PreferenceUtil.getInstance().getString(context, "location_address", ""));
        assertEquals("37.56,126.97", PreferenceUtil.getInstance().getString(context, "location_lat_long", ""));

        // Hands the map's result back to the alarm screen as the framework would; the screen then
        // finishes and starts the weather screen.
        shadowOf(activity).receiveResult(toMap.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertTrue(activity.isFinishing());
        Intent toWeather = shadowOf(activity).getNextStartedActivity();
        ZZZIWeatherActivity weather = Robolectric.buildActivity(ZZZIWeatherActivity.class, toWeather).setup().get();
        MainScreenTest.settle();
        assertEquals("Sunny", ((TextView) weather.findViewById(R.id.text_weather)).getText().toString());
        assertEquals("3~9°", ((TextView) weather.findViewById(R.id.text_cur_degree)).getText().toString());
        MusicInfo logged = MusicDBManager.getMusicLimitList(context).get(0);
        // The weather the screen fetched is written into the newest music log row, along with the
        // place.
        assertEquals(32, logged.weatherCd);
        assertEquals("Sunny", logged.weatherText);
        assertEquals("Jung-gu Seoul", logged.placeText);

        weather.findViewById(R.id.img_close).performClick();
        // Closing the weather screen leads to the main screen.
        assertEquals(ZZZIMainFragmentActivity.class.getName(), shadowOf(weather).getNextStartedActivity().getComponent().getClassName());
    }
}
