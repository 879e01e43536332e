package kr.dorsania;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.AlarmManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;

import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.model.AlarmInfo;

/**
 * Stores the alarms in ZZZIAlarmProvider and keeps the one AlarmManager alert for the nearest of
 * them, or for the snooze when it comes first.
 */
public class ZZZIAlarmUtil {
    public static final String ALARM_ALERT_ACTION = "kr.dorsania.alarm_alert";
    public static final String ALARM_ID = "alarm_id";

    private static final String PREF_SNOOZE_ID = "snooze_id";
    private static final String PREF_SNOOZE_TIME = "snooze_time";

    private static final String[] COLUMNS = {"_id", "enabled", "hour", "minutes", "daysofweek",
            "alarmtime", "alarmseq", "vibrate"};

    /**
     * The indexes follow COLUMNS.
     */
    private static AlarmInfo readAlarm(Cursor c) {
        AlarmInfo alarm = new AlarmInfo();
        alarm.id = c.getInt(0);
        alarm.enabled = c.getInt(1) == 1;
        alarm.hour = c.getInt(2);
        alarm.minutes = c.getInt(3);
        alarm.daysOfWeek = new AlarmInfo.DaysOfWeek(c.getInt(4));
        alarm.time = c.getLong(5);
        alarm.alarmseq = c.getInt(6);
        alarm.vibrate = c.getInt(7) == 1;
        return alarm;
    }

    public static ArrayList<AlarmInfo> getAlarms(Context context) {
        ArrayList<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
        Cursor c = context.getContentResolver().query(ZZZIAlarmProvider.CONTENT_URI, COLUMNS, null, null, null);
        if (c != null) {
            while (c.moveToNext()) alarms.add(readAlarm(c));
            c.close();
        }
        return alarms;
    }

    /**
     * Null when no alarm has this id.
     */
    public static AlarmInfo getAlarm(ContentResolver resolver, int id) {
        Cursor c = resolver.query(ContentUris.withAppendedId(ZZZIAlarmProvider.CONTENT_URI, id), COLUMNS, null, null, null);
        AlarmInfo alarm = null;
        if (c != null) {
            if (c.moveToFirst()) alarm = readAlarm(c);
            c.close();
        }
        return alarm;
    }

    /**
     * Stores a new alarm (which gets its id) or a changed one and sets the next alert. Returns the
     * time this alarm rings next.
     */
    public static long saveAlarm(Context context, AlarmInfo alarm) {
        // The next time is worked out even for a disabled alarm so the caller can show it; it is
        // stored as 0 when the alarm is off, which disableExpiredAlarms skips.
        long time = calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
        alarm.time = alarm.enabled ? time : 0;
        ContentValues values = new ContentValues();
        values.put("enabled", alarm.enabled ? 1 : 0);
        values.put("hour", alarm.hour);
        values.put("minutes", alarm.minutes);
        values.put("daysofweek", alarm.daysOfWeek.getCoded());
        values.put("alarmtime", alarm.time);
        values.put("alarmseq", alarm.alarmseq);
        values.put("vibrate", alarm.vibrate ? 1 : 0);
        ContentResolver resolver = context.getContentResolver();
        // An id of -1 marks an alarm not stored yet.
        if (alarm.id == -1) {
            alarm.id = (int) ContentUris.parseId(resolver.insert(ZZZIAlarmProvider.CONTENT_URI, values));
        } else {
            resolver.update(ContentUris.withAppendedId(ZZZIAlarmProvider.CONTENT_URI, alarm.id), values, null, null);
        }
        // Any change may alter which alarm is nearest, so the one alert is set again.
        setNextAlert(context);
        return time;
    }

    /**
     * True when a row went.
     */
    public static boolean deleteAlarm(Context context, int id) {
        // Cleared first because the provider can give a deleted id to a new alarm, which would
        // then inherit the snooze.
        if (id == getSnoozeId(context)) saveSnoozeAlert(context, -1, -1L);
        boolean deleted = context.getContentResolver().delete(
                ContentUris.withAppendedId(ZZZIAlarmProvider.CONTENT_URI, id), null, null) > 0;
        setNextAlert(context);
        return deleted;
    }

    public static void enableAlarm(Context context, int id, boolean enabled) {
        AlarmInfo alarm = getAlarm(context.getContentResolver(), id);
        if (alarm == null) return;
        // calculateNextAlert rings the snoozed alarm without checking enabled, so turning it off
        // has to end the snooze too.
        if (!enabled && id == getSnoozeId(context)) saveSnoozeAlert(context, -1, -1L);
        alarm.enabled = enabled;
        saveAlarm(context, alarm);
    }

    /**
     * After the alarm is dismissed: a one-time alarm turns off, a repeating one moves on to its
     * next day, and the snooze is over.
     */
    public static void releaseAlarm(Context context, int id) {
        // Cleared before saveAlarm so the alert it sets is for the next real alarm, not the
        // finished snooze.
        saveSnoozeAlert(context, -1, -1L);
        AlarmInfo alarm = getAlarm(context.getContentResolver(), id);
        if (alarm == null) {
            setNextAlert(context);
            return;
        }
        // A repeating alarm stays on and is saved again; calculateAlarm treats the ringing minute
        // as past, so a dismissal in that minute moves it to a later day.
        if (!alarm.daysOfWeek.isRepeatSet()) alarm.enabled = false;
        saveAlarm(context, alarm);
    }

    public static void setSnoozeAlarm(Context context, int id, long time) {
        saveSnoozeAlert(context, id, time);
        setNextAlert(context);
    }

    /**
     * Remembers the snooze of alarm id at time; an id of -1 clears it.
     */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (id == -1) {
            editor.remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME);
        } else {
            editor.putInt(PREF_SNOOZE_ID, id).putLong(PREF_SNOOZE_TIME, time);
        }
        // apply writes to disk later, but reads right after, as in setNextAlert, already see the
        // new values.
        editor.apply();
    }

    private static int getSnoozeId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_SNOOZE_ID, -1);
    }

    /**
     * Turns off the one-time alarms whose time went by, as while the phone was off.
     */
    public static void disableExpiredAlarms(Context context) {
        long now = System.currentTimeMillis();
        for (AlarmInfo alarm : getAlarms(context)) {
            // A time of 0 was stored while the alarm was off, so it never counts as expired.
            if (alarm.enabled && !alarm.daysOfWeek.isRepeatSet() && alarm.time != 0 && alarm.time < now) {
                ZZZILog.i("ZZZIAlarmUtil", "disable expired alarm : ", alarm.id);
                alarm.enabled = false;
                saveAlarm(context, alarm);
            }
        }
    }

    /**
     * The alarm that rings next, its time set: the nearest enabled alarm, or the snoozed one when
     * the snooze comes first. Null when nothing is to ring.
     */
    public static AlarmInfo calculateNextAlert(Context context) {
        AlarmInfo next = null;
        for (AlarmInfo alarm : getAlarms(context)) {
            if (!alarm.enabled) continue;
            // Times are worked out again from now, not read from alarmtime, so stored times that
            // are out of date do no harm; on a tie the lower _id wins.
            alarm.time = calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
            if (next == null || alarm.time < next.time) next = alarm;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, -1L);
        // A snooze already past is ignored, and the alarm wins a tie; if the snoozed alarm is
        // gone, the nearest alarm stays.
        if (snoozeTime > System.currentTimeMillis() && (next == null || snoozeTime < next.time)) {
            AlarmInfo snoozed = getAlarm(context.getContentResolver(), getSnoozeId(context));
            if (snoozed != null) {
                snoozed.time = snoozeTime;
                next = snoozed;
            }
        }
        return next;
    }

    /**
     * The next time of hour:minutes on one of the days, counted from now; today's time counts
     * only when it is still to come.
     */
    static Calendar calculateAlarm(int hour, int minutes, AlarmInfo.DaysOfWeek daysOfWeek) {
        Calendar c = Calendar.getInstance();
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        // At 07:30 an alarm at 07:30 goes to tomorrow and one at 07:31 stays today.
        if (hour < nowHour || hour == nowHour && minutes <= nowMinute) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Seconds and milliseconds are zeroed so the alert falls at the start of the minute.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Extra days from the date in c to a set day; 0 or less keeps that date.
        int addDays = daysOfWeek.getNextAlarm(c);
        if (addDays > 0) c.add(Calendar.DAY_OF_WEEK, addDays);
        return c;
    }

    /**
     * Sets the AlarmManager alert for the alarm that rings next, or cancels it when none does,
     * and shows or hides the alarm icon to match.
     */
    public static void setNextAlert(Context context) {
        AlarmInfo alarm = calculateNextAlert(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ALERT_ACTION, null, context, ZZZIAlarmReceiver.class);
        if (alarm != null) {
            intent.putExtra(ALARM_ID, alarm.id);
            // Request code 0 and the same action and receiver every time give one PendingIntent,
            // so a new alert replaces the old one. FLAG_UPDATE_CURRENT puts the new ALARM_ID in
            // it.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Exact and allowed while idle, so a dozing device does not delay the alarm.
            AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, alarm.time, sender);
            ZZZILog.i("ZZZIAlarmUtil", "setNextAlert id : ", alarm.id, ", time : ", alarm.time);
        } else {
            // PendingIntent matching ignores extras, so this finds the alert set with any
            // ALARM_ID.
            am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        setStatusBarIcon(context, alarm != null);
    }

    /**
     * Tells the system's alarm icon whether an alarm is set; the icon stays hidden when the
     * setting "zzzi_global_setting_alarm_icon" hides it. "from" names this app, so that
     * ZZZIAlarmInitReceiver knows its own broadcast.
     */
    public static void setStatusBarIcon(Context context, boolean enabled) {
        // True hides the icon; it is shown by default.
        boolean hidden = PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_alarm_icon", false);
        Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
        alarmChanged.putExtra("alarmSet", enabled && !hidden);
        alarmChanged.putExtra("from", context.getPackageName());
        context.sendBroadcast(alarmChanged);
    }

    public static void resetStatusBarIcon(Context context) {
        setStatusBarIcon(context, calculateNextAlert(context) != null);
    }

    /**
     * The part of the day, in the bands the setting screen shows: in Korean dawn, day, evening and
     * night; elsewhere midnight, morning, noon, afternoon, evening and night.
     */
    public static String getTimeText(Context context, int hour, int minute) {
        if (Util.isLocaleKor(context)) {
            // Korean bands by hour only: 5–8, 9–16, 17–20, and 21–4 for the rest.
            if (hour >= 5 && hour < 9) return context.getString(R.string.morning);
            if (hour >= 9 && hour < 17) return context.getString(R.string.afternoon);
            if (hour >= 17 && hour < 21) return context.getString(R.string.evening);
            return context.getString(R.string.night);
        }
        // 00:00 exactly is midnight, 00:01–11:59 morning, 12:00 exactly noon, 12:01–16:59
        // afternoon, 17:00–20:59 evening, and later night.
        if (hour == 0 && minute == 0) return context.getString(R.string.set_midnight);
        if (hour < 12) return context.getString(R.string.set_morning);
        if (hour == 12 && minute == 0) return context.getString(R.string.set_noon);
        if (hour < 17) return context.getString(R.string.set_afternoon);
        if (hour < 21) return context.getString(R.string.set_evening);
        return context.getString(R.string.set_night);
    }

    /**
     * The same hour bands as the Korean text.
     */
    public static int getTimeIcon(int hour) {
        if (hour >= 5 && hour < 9) return R.drawable.main_time_icon_twilight;
        if (hour >= 9 && hour < 17) return R.drawable.main_time_icon_day;
        if (hour >= 17 && hour < 21) return R.drawable.main_time_icon_evening;
        return R.drawable.main_time_icon_night;
    }

    /**
     * How long until the alarm rings, as "The alarm rings in 1 day 2 hours 3 minutes."
     */
    public static String formatToast(Context context, long timeInMillis) {
        // For example 93,780,000 ms ahead gives 1 day, 2 hours and 3 minutes; leftover seconds are
        // dropped, so under a minute reads as soon.
        long delta = timeInMillis - System.currentTimeMillis();
        long minutes = delta / (60 * 1000) % 60;
        long hours = delta / (60 * 60 * 1000);
        long days = hours / 24;
        hours = hours % 24;
        if (days == 0 && hours == 0 && minutes == 0) {
            return context.getString(R.string.alarm_set_soon);
        }
        StringBuilder sb = new StringBuilder();
        // Parts that are zero are left out, and trim drops the space that ends the text when there
        // are no minutes.
        if (days > 0) sb.append(context.getResources().getQuantityString(R.plurals.days, (int) days, days)).append(' ');
        if (hours > 0) sb.append(context.getResources().getQuantityString(R.plurals.hours, (int) hours, hours)).append(' ');
        if (minutes > 0) sb.append(context.getResources().getQuantityString(R.plurals.minutes, (int) minutes, minutes));
        return context.getString(R.string.alarm_set, sb.toString().trim());
    }
}
