/*
 * Robolectric tests of the main pager screen: the setting page with its rotating dial and guides,
 * the alarm list page and the music log page. Each test launches ZZZIMainFragmentActivity through
 * launch or a rebuilt instance, then drives it with real touches, clicks, dialogs and menu items.
 * After each step it waits for background work with settle. It then checks the stored alarms,
 * preferences, toasts, the shadowed alarm service and the activities started. The static helpers
 * are package-visible so other tests, such as AppStart, can use the same host behaviour.
 */
package kr.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.MusicInfo;
import server.ZZZIServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by launch or by the rebuilt-screen test. dial and settingPage read it, so a test must
     * create the activity before calling them.
     */
    private ZZZIMainFragmentActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // ZZZIServer listens on its PORT once for the whole class, before any test runs.
        ZZZIServer.start(ZZZIServer.PORT);
    }

    @Before
    public void knowTheSounds() {
        // Runs before each test, so every media player a screen creates finds a playable source.
        knowAllMedia();
    }

    /** The host's part of a runtime permission prompt: the user grants it, or not. */
    static void answerPermissionPrompt(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        // The permission library asks through its own PermissionActivity; the helper fails if any
        // other screen was started.
        assertEquals(PermissionActivity.class.getName(), prompt.getComponent().getClassName());
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, prompt).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        if (grant) shadowOf(app).grantPermissions(asked);
        // The result array holds zeros, the value of PERMISSION_GRANTED, for every permission.
        // Only the grantPermissions call differs between the two answers.
        asking.onRequestPermissionsResult(1, asked, new int[asked.length]);
        assertTrue(asking.isFinishing());
    }

    /** As a device's media framework knows its files, every data source plays for a minute. */
    static void knowAllMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // A duration of 60000 ms and a preparation delay of 0, returned for every data
                // source.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }

    /** Lets background tasks finish and runs what they posted. */
    static void settle() {
        // Fifteen rounds of 40 ms real sleep give worker threads about 600 ms in all. After each
        // sleep, the main looper runs whatever they posted so far.
        for (int i = 0; i < 15; i++) {
            SystemClock.sleep(0);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The screens save on threads of their own; what they post must run in this test.
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().startsWith("Thread-")) thread.join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Runs what the joined threads posted just before ending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void doneTutorial(Context context, String... steps) {
        // Each step becomes the key "setting_done_" plus the step, e.g. "rotate" gives
        // "setting_done_rotate". Marking rotate and test done lets the dial change the time
        // instead of showing the first guides.
        for (String step : steps) PreferenceUtil.getInstance().putBoolean(context, "setting_done_" + step, true);
    }

    private ZZZIMainFragmentActivity launch() {
        // setup drives the activity through create, start, resume and becoming visible.
        activity = Robolectric.buildActivity(ZZZIMainFragmentActivity.class).setup().get();
        settle();
        return activity;
    }

    private ZZZIAlarmSettingFragment settingPage() {
        return (ZZZIAlarmSettingFragment) activity.getPagerAdapter().getItem(ZZZIMainFragmentActivity.ALARM_SETTING_ITEM_NO);
    }

    private AlarmInfo storedAlarm() {
        return ZZZIAlarmUtil.getAlarms(context).get(0);
    }

    /**
     * Presses the dial, holds it past the 250 ms arming, turns it by degrees in 5 degree steps and
     * lets go. The dial counts whole 2.5 degree steps, so callers stop half a step past the time.
     */
    static void turnDial(View dial, double degrees) {
        // Touches lie on a circle at 80% of the smaller half-size around the view's centre, so
        // they stay inside the dial.
        float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f, r = Math.min(cx, cy) * 0.8f;
        long down = SystemClock.uptimeMillis();
        // Every turn starts 10 degrees clockwise from the top of the circle.
        int start = 10;
        dial.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, cx, cy, r, start));
        // 300 ms of looper time passes before the first move, past the 250 ms the dial waits
        // before it arms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int step = degrees > 0 ? 5 : -5;
        // For 31.25 degrees, moves go to 15, 20, ... 40 degrees. The loop stops when a reaches 45,
        // because 35 is not under 31.25.
        for (int a = start + step; Math.abs(a - start) < Math.abs(degrees); a += step) {
            dial.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, cx, cy, r, a));
        }
        // The final move and the release land at the exact end angle, e.g. 41.25 degrees for a
        // 31.25 degree turn.
        double end = start + degrees;
        dial.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, cx, cy, r, end));
        dial.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, cx, cy, r, end));
        settle();
        // After settling, another 1100 ms of looper time runs what the dial posts with a delay
        // after release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static MotionEvent touch(long down, int action, float cx, float cy, float r, double degrees) {
        // Angles run clockwise from 12 o'clock, and screen y grows downward. 90 degrees gives (cx
        // + r, cy), right of the centre, and 180 gives (cx, cy + r).
        double rad = Math.toRadians(degrees);
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                (float) (cx + r * Math.sin(rad)), (float) (cy - r * Math.cos(rad)), 0);
    }

    private View dial() {
        return activity.findViewById(R.id.layout_rotate);
    }

    @Test
    public void launchOpensTheSettingPageWithTheSeededAlarm() {
        launch();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(ZZZIMainFragmentActivity.ALARM_SETTING_ITEM_NO, pager.getCurrentItem());
        // The seeded alarm has alarmseq 0 and shows hour "07".
        assertEquals(0, settingPage().getSettedAlarm().alarmseq);
        assertEquals("07", ((TextView) activity.findViewById(R.id.text_hour)).getText().toString());
        assertFalse(activity.isFinishing());

        pager.setCurrentItem(ZZZIMainFragmentActivity.MUSIC_LOG_ITEM_NO);
        // Back from the music log page returns to the setting page instead of closing the screen.
        activity.onBackPressed();
        assertEquals(ZZZIMainFragmentActivity.ALARM_SETTING_ITEM_NO, pager.getCurrentItem());
    }

    @Test
    public void launchWithNoAlarmsClosesTheScreen() {
        ZZZIAlarmUtil.deleteAlarm(context, storedAlarm().id);
        // With the only alarm deleted, the screen finishes during launch.
        assertTrue(launch().isFinishing());
    }

    @Test
    public void turningTheDialSavesTheTimeAndSetsTheAlert() {
        doneTutorial(context, "rotate", "test");
        launch();
        // 91.25 degrees is 36.5 steps of 2.5 degrees, of which 36 count. The asserts show 36 steps
        // take 07:00 to 10:00, so one step is five minutes.
        turnDial(dial(), 91.25);

        AlarmInfo alarm = storedAlarm();
        assertTrue(alarm.enabled);
        assertEquals(10, alarm.hour);
        assertEquals(0, alarm.minutes);
        long alert = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs();
        // The expected trigger is computed the way the app computes it, from 10:00 and the stored
        // repeat days.
        assertEquals(ZZZIAlarmUtil.calculateAlarm(10, 0, alarm.daysOfWeek).getTimeInMillis(), alert);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The alarm rings in"));
    }

    @Test
    public void longPressTurnsTheAlarmOffAndTheDialTurnsItOn() {
        doneTutorial(context, "rotate", "test");
        launch();
        // 31.25 degrees counts 12 steps, one hour, turning the alarm on at 08:00.
        turnDial(dial(), 31.25);
        assertTrue(storedAlarm().enabled);

        activity.findViewById(R.id.layout_alarm_time).performLongClick();
        settle();
        assertFalse(storedAlarm().enabled);
        assertEquals("Wood alarm is off.", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", ((TextView) activity.findViewById(R.id.text_off)).getText().toString());

        // A press held past arming and released without moving turns the alarm back on.
        turnDial(dial(), 0);
        assertTrue(storedAlarm().enabled);
    }

    @Test
    public void repeatDaysAreSavedAndToasted() {
        doneTutorial(context, "rotate", "test");
        AlarmInfo on = storedAlarm();
        on.enabled = true;
        // The seeded alarm is enabled before launch, so the setting page opens on the ntuto_04
        // guide.
        ZZZIAlarmUtil.saveAlarm(context, on);
        launch();
        assertEquals(R.drawable.ntuto_04, settingPage().getCurrentGuide());
        assertTrue(((TextView) activity.findViewById(R.id.text_guide)).getText().toString().startsWith("Tap the time"));
        activity.findViewById(R.id.layout_alarm_time).performClick();
        // Tapping the time marks the off step done and opens the repeat-day dialog.
        assertTrue(PreferenceUtil.getInstance().getBoolean(context, "setting_done_off", false));
        Dialog week = ShadowDialog.getLatestDialog();
        week.findViewById(R.id.week_monday).performClick();
        week.findViewById(R.id.week_friday).performClick();
        week.findViewById(R.id.week_confirm).performClick();
        settle();

        assertTrue(storedAlarm().daysOfWeek.getBooleanArray()[0]);
        assertTrue(storedAlarm().daysOfWeek.getBooleanArray()[4]);
        // Monday is bit 0 and Friday is bit 4, so the coded mask is 1 + 16 = 17.
        assertEquals((1 | 1 << 4), storedAlarm().daysOfWeek.getCoded());
        assertEquals("The alarm repeats on Mo,Fr.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmListAddsUpToFiveAndKeepsTheFirst() {
        launch();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < 4; i++) {
            // The last adapter row adds an alarm. Four taps take the store from one alarm to five.
            list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
            settle();
        }
        assertEquals(5, ZZZIAlarmUtil.getAlarms(context).size());
        // The adapter shows the five alarms plus two more rows.
        assertEquals(5 + 2, list.getAdapter().getCount());

        ZZZIAlarmManageFragment manage = (ZZZIAlarmManageFragment) activity.getPagerAdapter().getItem(0);
        List<AlarmInfo> alarms = ZZZIAlarmUtil.getAlarms(context);
        // The first alarm is refused with a toast instead of a confirmation dialog.
        manage.longClickAction(alarms.get(0));
        assertEquals("The first alarm cannot be deleted.", ShadowToast.getTextOfLatestToast());

        manage.longClickAction(alarms.get(3));
        // Confirming the dialog deletes the fourth alarm, leaving four.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(4, ZZZIAlarmUtil.getAlarms(context).size());
    }

    @Test
    public void tappingAListedAlarmOpensItOnTheSettingPageAlsoAfterTheScreenIsRebuilt() {
        doneTutorial(context, "rotate", "test");
        AlarmInfo added = new AlarmInfo();
        // Saved before launch as a second alarm at 06:00, so the list has it from the start.
        added.alarmseq = 2;
        added.enabled = true;
        added.hour = 6;
        ZZZIAlarmUtil.saveAlarm(context, added);
        // recreate destroys and rebuilds the activity, so the list and the setting page are
        // exercised on the new instance.
        activity = Robolectric.buildActivity(ZZZIMainFragmentActivity.class).setup().recreate().get();
        settle();
        turnDial(dial(), 31.25);
        ListView list = activity.findViewById(android.R.id.list);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        // List position 2 holds the added alarm; tapping it loads that alarm into the setting page
        // and moves the pager there.
        list.performItemClick(null, 2, 0);
        assertEquals(added.id, settingPage().getSettedAlarm().id);
        assertEquals("06", ((TextView) activity.findViewById(R.id.text_hour)).getText().toString());
        assertEquals(ZZZIMainFragmentActivity.ALARM_SETTING_ITEM_NO, pager.getCurrentItem());

        turnDial(dial(), 0);
        // A turn of 0 degrees only switches the alarm on, so the added alarm keeps hour 6.
        assertEquals(6, ZZZIAlarmUtil.getAlarm(context.getContentResolver(), added.id).hour);
    }

    @Test
    public void guidesComeInOrderAndTheMenuClearsThem() {
        launch();
        // Without any tutorial step done, the first guide shows, and turning the dial moves on to
        // the second.
        assertEquals(R.drawable.ntuto_01, settingPage().getCurrentGuide());
        turnDial(dial(), 31.25);
        assertEquals(R.drawable.ntuto_02, settingPage().getCurrentGuide());

        activity.findViewById(R.id.layout_guide_main).performClick();
        answerPermissionPrompt(true);
        // After the permission is granted, 600 ms of looper time lets the test alarm screen start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(PreferenceUtil.getInstance().getBoolean(context, "setting_done_test", false));
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZZZIAlarmActivity.class.getName(), test.getComponent().getClassName());

        activity.showSettingDialog();
        // Menu item 1 removes the tutorial keys and restarts the main screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("setting_done_rotate"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("setting_done_test"));
        assertEquals(ZZZIMainFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuItemsOpenInfoFacebookAndSettings() {
        launch();
        activity.showSettingDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof ZZZIMenuInfoDialog);
        // Item 0 opens the info dialog showing version "1.0"; its share button opens a chooser,
        // and close dismisses it.
        assertEquals("1.0", ((TextView) info.findViewById(R.id.text_version)).getText().toString());
        info.findViewById(R.id.img_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        info.findViewById(R.id.img_close).performClick();
        assertFalse(info.isShowing());

        activity.showSettingDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        // Item 2 opens the address held in the ZZZI_FACEBOOK string.
        assertEquals(context.getString(R.string.ZZZI_FACEBOOK), facebook.getDataString());

        activity.showSettingDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Item 3 opens the settings screen for a result.
        assertEquals(kr.dorsania.setting.ZZZISettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theNewestNoticeOpensInARedDialogAndIsRemembered() {
        // All four tutorial steps are marked done before launch.
        doneTutorial(context, "rotate", "test", "off", "pull");
        launch();
        View notice = activity.findViewById(R.id.btn_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New objects", ((TextView) dialog.findViewById(R.id.red_title)).getText().toString());
        // Opening the notice stores its seq, 2, as the latest one seen.
        assertEquals(2, PreferenceUtil.getInstance().getInt(context, "zzzi_latest_notice_seq", 0));
        dialog.findViewById(R.id.red_confirm).performClick();
        assertEquals("https://example.com/zzzi/notice/2", shadowOf(activity).getNextStartedActivity().getDataString());

        launch();
        // On the next launch the stored seq matches the newest notice, so the button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_notice).getVisibility());
    }

    @Test
    public void savingTheDebugHoursInOrderTogglesDebugMode() {
        doneTutorial(context, "rotate", "test");
        launch();
        // -181.25 degrees counts -72 steps, six hours back from 07:00 to 01:00. Three 30 degree
        // turns of 12 steps then save 02:00, 03:00 and 04:00 in order.
        turnDial(dial(), -181.25);
        for (int i = 0; i < 3; i++) turnDial(dial(), 30);
        assertEquals(4, storedAlarm().hour);
        assertTrue(PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_debug_mode", false));
        assertEquals("Start debug mode : true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tenTurnsStartTheTestAlarm() {
        doneTutorial(context, "rotate", "test");
        launch();
        // 3601.25 degrees counts 1440 steps. At 144 steps per full turn, that is ten turns.
        turnDial(dial(), 3601.25);
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZZZIAlarmActivity.class.getName(), test.getComponent().getClassName());
        assertNotNull(test.getParcelableExtra("intent.extra.alarm"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicLogPageListsNewestFirstPagesOlderAndOpensTheLog() {
        MusicDBAdapter db = new MusicDBAdapter(context).open();
        // 25 songs are inserted in order, so song24 is the newest.
        for (int i = 0; i < 25; i++) {
            MusicInfo song = new MusicInfo();
            song.title = "song" + i;
            song.url = Uri.parse("/sdcard/Music/song" + i + ".mp3");
            db.insertMusic(song);
        }
        db.close();
        launch();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(ZZZIMainFragmentActivity.MUSIC_LOG_ITEM_NO);
        settle();
        ZZZIAlarmMusicListFragment log = (ZZZIAlarmMusicListFragment) activity.getPagerAdapter().getItem(2);
        ListView list = log.getListView();
        // The first page holds 20 songs, newest first.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("song24", ((MusicInfo) list.getAdapter().getItem(0)).title);

        // Selecting the last loaded row loads the remaining five, ending with song0.
        list.setSelection(19);
        settle();
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("song0", ((MusicInfo) list.getAdapter().getItem(24)).title);

        // Row 1 is song23, opened in ZZZIAlarmLogDialog with the song as a parcel.
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZZZIAlarmLogDialog.class.getName(), open.getComponent().getClassName());
        assertEquals("song23", ((MusicInfo) open.getParcelableExtra("MusicInfo")).title);

        // An OK result from the log dialog leaves the list empty.
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(0, list.getAdapter().getCount());
    }
}
