/*
 * Robolectric tests of alarm scheduling through ZZZIAlarmUtil and the two receivers. Each test
 * edits the stored alarms, starting from the single alarm the store holds when a test begins. It
 * then reads back the alarm that the shadowed AlarmManager would fire next, and compares that
 * alarm's trigger time with a minute-exact time built by at. Because every expectation is relative
 * to now, the checks hold whenever the tests run. Saving, deleting, releasing, snoozing and
 * broadcasts are judged by the next scheduled alarm and by the stored enabled flag.
 */
package kr.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import kr.dorsania.common.view.ByPassActivity;
import kr.dorsania.model.AlarmInfo;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** This minute, moved by the given hours and days. */
    private static Calendar at(int addHours, int addDays) {
        // Seconds and milliseconds are zeroed because alarms keep only hour and minute. For
        // example, at 09:41:27.500, at(-1, 1) gives 08:41:00.000 on the next day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, addHours);
        c.add(Calendar.DAY_OF_YEAR, addDays);
        return c;
    }

    private AlarmInfo seeded() {
        // Index 0 is the alarm the store already holds before a test adds any, so several saves in
        // one test overwrite that same row.
        return ZZZIAlarmUtil.getAlarms(context).get(0);
    }

    /**
     * Returns the same object, so the id that saving assigns is readable afterwards. A days value
     * of 0 means no repeat days; the tests below treat such an alarm as one-time.
     */
    private AlarmInfo saveEnabled(AlarmInfo alarm, Calendar time, int days) {
        alarm.enabled = true;
        alarm.hour = time.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = time.get(Calendar.MINUTE);
        alarm.daysOfWeek = new AlarmInfo.DaysOfWeek(days);
        ZZZIAlarmUtil.saveAlarm(context, alarm);
        return alarm;
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled() {
        // Returns null when nothing is scheduled, which is how the tests assert that no alert
        // remains.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Monday-first index of the day of c. */
    private static int dayIndex(Calendar c) {
        // Calendar numbers Sunday as 1 and Saturday as 7. Monday (2) maps to (2+5)%7 = 0, Sunday
        // maps to 6 and Saturday to 5, so bit 0 of a days mask is Monday.
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    @Test
    public void nextAlertCrossesMidnightAndFollowsRepeatDays() {
        // One hour ago, with no repeat days: today's time has passed, so the alert must move to
        // the same minute tomorrow.
        Calendar earlier = at(-1, 0);
        saveEnabled(seeded(), earlier, 0);
        assertEquals(at(-1, 1).getTimeInMillis(), scheduled().getTriggerAtMs());

        Calendar later = at(2, 0);
        Calendar threeDaysOn = at(2, 3);
        // Only the weekday three days ahead is set. The alert skips today, although its time is
        // still two hours off, and skips the two days in between.
        saveEnabled(seeded(), later, 1 << dayIndex(threeDaysOn));
        assertEquals(threeDaysOn.getTimeInMillis(), scheduled().getTriggerAtMs());
    }

    @Test
    public void newAlarmGetsItsIdAndTheNearestEnabledAlarmWins() {
        // The seeded alarm rings at +5h and the new one at +3h; the nearer one must be the one
        // scheduled.
        saveEnabled(seeded(), at(5, 0), 0);
        AlarmInfo added = new AlarmInfo();
        added.alarmseq = 3;
        saveEnabled(added, at(3, 0), 0);

        // Saving an AlarmInfo with no id inserts a row and writes the new id back into the object.
        assertTrue(added.id > 0);
        assertEquals(2, ZZZIAlarmUtil.getAlarms(context).size());
        assertEquals(at(3, 0).getTimeInMillis(), scheduled().getTriggerAtMs());
        assertTrue(ZZZIAlarmUtil.deleteAlarm(context, added.id));
        // A second delete of the same id finds no row and returns false.
        assertFalse(ZZZIAlarmUtil.deleteAlarm(context, added.id));
        // With the nearer alarm gone, the schedule falls back to the seeded alarm's later time.
        assertEquals(at(5, 0).getTimeInMillis(), scheduled().getTriggerAtMs());
    }

    @Test
    public void releaseTurnsAOneTimeAlarmOffAndKeepsARepeatingOne() {
        AlarmInfo once = saveEnabled(seeded(), at(2, 0), 0);
        // Releasing a one-time alarm disables it and leaves nothing scheduled.
        ZZZIAlarmUtil.releaseAlarm(context, once.id);
        assertFalse(ZZZIAlarmUtil.getAlarm(context.getContentResolver(), once.id).enabled);
        assertNull(scheduled());

        // 0x7f sets all seven day bits, so this alarm repeats every day.
        AlarmInfo daily = saveEnabled(seeded(), at(2, 0), 0x7f);
        ZZZIAlarmUtil.setSnoozeAlarm(context, daily.id, System.currentTimeMillis() + 60000);
        ZZZIAlarmUtil.releaseAlarm(context, daily.id);
        assertTrue(ZZZIAlarmUtil.getAlarm(context.getContentResolver(), daily.id).enabled);
        // The snooze, one minute out, is earlier than +2h, yet after release the regular time is
        // what comes next.
        assertEquals(at(2, 0).getTimeInMillis(), scheduled().getTriggerAtMs());
    }

    @Test
    public void bootTurnsExpiredOneTimeAlarmsOffAndRearms() {
        AlarmInfo expired = saveEnabled(seeded(), at(2, 0), 0);
        // Null selection updates every row. At this point only the seeded row exists, so only it
        // gets an alert time one minute in the past.
        ContentValues past = new ContentValues();
        past.put("alarmtime", System.currentTimeMillis() - 60000);
        context.getContentResolver().update(ZZZIAlarmProvider.CONTENT_URI, past, null, null);
        AlarmInfo daily = new AlarmInfo();
        saveEnabled(daily, at(4, 0), 0x7f);
        // A snooze one minute out that is set before the boot broadcast; the assertion below shows
        // the boot does not keep it as the next alert.
        ZZZIAlarmUtil.setSnoozeAlarm(context, daily.id, System.currentTimeMillis() + 60000);

        // The broadcast is delivered by calling onReceive directly, as the system would after
        // boot.
        new ZZZIAlarmInitReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertFalse(ZZZIAlarmUtil.getAlarm(context.getContentResolver(), expired.id).enabled);
        // The expired one-time alarm is off and the snooze is not kept, so the daily alarm's +4h
        // is next.
        assertEquals(at(4, 0).getTimeInMillis(), scheduled().getTriggerAtMs());
    }

    @Test
    public void alarmChangedFromThisAppIsIgnoredAndFromAnotherRearms() {
        saveEnabled(seeded(), at(2, 0), 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The scheduled PendingIntent is cancelled so that only the receiver's reaction can put an
        // alarm back.
        am.cancel(scheduled().operation);

        Intent own = new Intent("android.intent.action.ALARM_CHANGED").putExtra("alarmSet", false)
                .putExtra("from", context.getPackageName());
        // Coming from this app's own package, the change is ignored and nothing is rescheduled.
        new ZZZIAlarmInitReceiver().onReceive(context, own);
        assertNull(scheduled());

        Intent other = new Intent("android.intent.action.ALARM_CHANGED").putExtra("alarmSet", false)
                .putExtra("from", "com.android.deskclock");
        // The same broadcast from another package makes the receiver reschedule the stored alarm.
        new ZZZIAlarmInitReceiver().onReceive(context, other);
        assertEquals(at(2, 0).getTimeInMillis(), scheduled().getTriggerAtMs());
    }

    @Test
    public void theAlertOpensTheAlarmScreenThroughByPass() {
        AlarmInfo alarm = saveEnabled(seeded(), at(2, 0), 0);
        // The intent saved in the PendingIntent is exactly what the alarm service would deliver
        // when it fires.
        Intent alert = shadowOf(scheduled().operation).getSavedIntent();
        new ZZZIAlarmReceiver().onReceive(context, alert);

        Intent bypass = shadowOf(context).getNextStartedActivity();
        assertEquals(ByPassActivity.class.getName(), bypass.getComponent().getClassName());
        assertEquals("receiver", bypass.getStringExtra("from"));

        // Only create is run: ByPassActivity starts the alarm screen and finishes itself from
        // there.
        ByPassActivity activity = Robolectric.buildActivity(ByPassActivity.class, bypass).create().get();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZZZIAlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("receiver", screen.getStringExtra("from"));
        assertEquals(alarm.id, ((AlarmInfo) screen.getParcelableExtra("intent.extra.alarm")).id);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeOfDayBands() {
        // Hour and minute pairs at each band edge. Exactly 0:00 and 12:00 have their own names,
        // while 0:05 is already Morning and 12:05 Afternoon.
        int[][] edges = {{0, 0}, {0, 5}, {11, 59}, {12, 0}, {12, 5}, {16, 59}, {17, 0}, {20, 59}, {21, 0}};
        String[] english = {"Midnight", "Morning", "Morning", "Noon", "Afternoon", "Afternoon", "Evening", "Evening", "Night"};
        for (int i = 0; i < edges.length; i++) {
            assertEquals(english[i], ZZZIAlarmUtil.getTimeText(context, edges[i][0], edges[i][1]));
        }
        // Icon bands by hour: up to 4 is night, 5 to 8 twilight, 9 to 16 day, 17 to 20 evening,
        // and from 21 night again.
        int[] hours = {4, 5, 8, 9, 16, 17, 20, 21};
        int[] icons = {R.drawable.main_time_icon_night, R.drawable.main_time_icon_twilight, R.drawable.main_time_icon_twilight,
                R.drawable.main_time_icon_day, R.drawable.main_time_icon_day, R.drawable.main_time_icon_evening,
                R.drawable.main_time_icon_evening, R.drawable.main_time_icon_night};
        for (int i = 0; i < hours.length; i++) assertEquals(icons[i], ZZZIAlarmUtil.getTimeIcon(hours[i]));

        // Korean qualifiers move the band edges: 4:59 is night and 5:00 is morning. Expectations
        // are read from string resources instead of spelled out.
        RuntimeEnvironment.setQualifiers("ko");
        assertEquals(context.getString(R.string.night), ZZZIAlarmUtil.getTimeText(context, 4, 59));
        assertEquals(context.getString(R.string.morning), ZZZIAlarmUtil.getTimeText(context, 5, 0));
        assertEquals(context.getString(R.string.afternoon), ZZZIAlarmUtil.getTimeText(context, 12, 0));
    }
}
