/*
 * Schedules and cancels one exact alarm that broadcasts to one of the two clock widget providers,
 * chosen by the size string "2x2" or "3x3". The alarm fires only once, so the minute-by-minute
 * cycle depends on the provider's onReceive calling startAlarm again after each delivery.
 * stopAlarm rebuilds the same broadcast so that its cancel reaches that alarm.
 */
package kr.dorsania.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.AlarmManagerCompat;

import java.util.Calendar;

public class AppWidgetAlarm {

    /**
     * Shared by start and stop; together with the target class it identifies the pending
     * broadcast, so both methods must keep the same value.
     */
    private final int requestCode = 0;
    private final int intervalMillis = 60000;

    private Context context;
    private String widgetSize;

    public AppWidgetAlarm(Context context, String widgetSize) {
        this.context = context;
        this.widgetSize = widgetSize;
    }

    public void startAlarm() {
        // E.g. at 10:15:23.400 the offset is 60000 - 23400 = 36600 ms, which lands on
        // 10:16:00.000; exactly on a minute boundary it adds the full 60000.
        Calendar calendar = Calendar.getInstance();
        // fire at the start of the next minute
        calendar.add(Calendar.MILLISECOND, intervalMillis - (calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND)));
        Intent alarmIntent = null;
        if ("2x2".equals(widgetSize)) {
            alarmIntent = new Intent(context, ZZZIAppWidgetProvider2x2.class);
        } else if ("3x3".equals(widgetSize)) {
            alarmIntent = new Intent(context, ZZZIAppWidgetProvider.class);
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC sets a wall-clock trigger that does not wake a sleeping device, so delivery waits
        // until the device wakes.
        AlarmManagerCompat.setExact(alm, AlarmManager.RTC, calendar.getTimeInMillis(), pi);
    }

    public void stopAlarm() {
        Intent alarmIntent = null;
        if ("2x2".equals(widgetSize)) {
            alarmIntent = new Intent(context, ZZZIAppWidgetProvider2x2.class);
        } else if ("3x3".equals(widgetSize)) {
            alarmIntent = new Intent(context, ZZZIAppWidgetProvider.class);
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alm.cancel(pi);
    }
}
