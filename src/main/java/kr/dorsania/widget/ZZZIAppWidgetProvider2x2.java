/*
 * Handles widget broadcasts and the minute alarm for the smaller clock widget, using its own
 * component and the size string "2x2". The minute alarm targets this class, so its cycle runs
 * apart from the larger widget's. onEnabled starts it, and each onReceive redraws all configured
 * widgets of both sizes and re-arms it. onDeleted stops it once no configured instance remains.
 * Configuration lives in preferences keyed by "ClockWidgetObject" plus the widget id, with -1
 * meaning nothing is stored.
 */
package kr.dorsania.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.ZZZILog;

public class ZZZIAppWidgetProvider2x2 extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        ZZZILog.i("ZZZIAppWidgetProvider", "onEnabled");

        PackageManager pm = context.getPackageManager();
        // Enables this provider component explicitly, leaving the process running, before the
        // first alarm is set.
        pm.setComponentEnabledSetting(new ComponentName(context, ZZZIAppWidgetProvider2x2.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        new AppWidgetAlarm(context.getApplicationContext(), "2x2").startAlarm();
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ZZZILog.i("ZZZIAppWidgetProvider", "onUpdate. size : " + appWidgetIds.length);

        PreferenceUtil pref = PreferenceUtil.getInstance();
        // Each id with a stored alarmSeq, including 0, is redrawn with the small layout.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int alarmSeq = pref.getInt(context, "ClockWidgetObject" + appWidgetIds[i], -1);
            if (alarmSeq > -1) {
                ZZZILog.i("ZZZIAppWidgetProvider", "onUpdate. id : " + appWidgetIds[i]);
                ZZZIAppWidgetUtil.updateWidget(context, appWidgetIds[i], "2x2");
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        ZZZILog.i("ZZZIAppWidgetProvider", "onDeleted. size : " + appWidgetIds.length);

        PreferenceUtil pref = PreferenceUtil.getInstance();

        // Clears the stored choice for each deleted id that had one; ids without a key are left as
        // they are.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int alarmSeq = pref.getInt(context, "ClockWidgetObject" + appWidgetIds[i], -1);
            if (alarmSeq > -1) {
                ZZZILog.i("ZZZIAppWidgetProvider", "onDeleted. id : " + appWidgetIds[i]);
                pref.remove(context, "ClockWidgetObject" + appWidgetIds[i]);
            }
        }

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] widgetIds2x2 = mgr.getAppWidgetIds(new ComponentName(context, ZZZIAppWidgetProvider2x2.class));
        int cnt = 0;
        // Counts only configured instances still listed for this class, so placed but unconfigured
        // ones don't keep the alarm alive.
        for (int j = 0; j < widgetIds2x2.length; j++) {
            int alarmSeq = pref.getInt(context, "ClockWidgetObject" + widgetIds2x2[j], -1);
            if (alarmSeq > -1)
                cnt++;
        }

        if (cnt == 0) {
            ZZZILog.i("ZZZIAppWidgetProvider", "stopService");
            // Cancels the alarm aimed at this provider class.
            new AppWidgetAlarm(context.getApplicationContext(), "2x2").stopAlarm();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs the matching widget callback before anything below, so onUpdate or
        // onDeleted finishes its own work before the bulk redraw.
        super.onReceive(context, intent);
        ZZZILog.i("ZZZIAppWidgetProvider", "onReceive");
        ZZZIAppWidgetUtil.updateWidget(context);
        // Re-arms this class's own alarm, unless a delete or disable broadcast has just cancelled it.
        if (!AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())
                && !AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction()))
            new AppWidgetAlarm(context.getApplicationContext(), "2x2").startAlarm();
    }
}
