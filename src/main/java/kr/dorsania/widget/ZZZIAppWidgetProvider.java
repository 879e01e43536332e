/*
 * Receives the system's widget broadcasts and the minute alarm for the larger clock widget, and
 * keeps its instances drawn. A widget counts as configured only once the select activity has
 * stored a "ClockWidgetObject" value for its id; unconfigured ids read as -1 and are skipped. The
 * alarm set in onEnabled, and re-armed after broadcasts in onReceive, drives the once-a-minute
 * redraw. onDeleted cancels it when no configured instance of this class remains.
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

public class ZZZIAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        ZZZILog.i("ZZZIAppWidgetProvider", "onEnabled");

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, ZZZIAppWidgetProvider.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Starts the minute cycle as soon as the first instance is placed, before any
        // configuration.
        new AppWidgetAlarm(context.getApplicationContext(), "3x3").startAlarm();
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ZZZILog.i("ZZZIAppWidgetProvider", "onUpdate. size : " + appWidgetIds.length);

        PreferenceUtil pref = PreferenceUtil.getInstance();
        // Redraws only ids that already have a stored choice; a freshly placed widget is drawn by
        // the select activity instead.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int alarmSeq = pref.getInt(context, "ClockWidgetObject" + appWidgetIds[i], -1);
            if (alarmSeq > -1) {
                ZZZILog.i("ZZZIAppWidgetProvider", "onUpdate. id : " + appWidgetIds[i]);
                ZZZIAppWidgetUtil.updateWidget(context, appWidgetIds[i], "3x3");
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        ZZZILog.i("ZZZIAppWidgetProvider", "onDeleted. size : " + appWidgetIds.length);

        PreferenceUtil pref = PreferenceUtil.getInstance();

        // Removing each deleted id's key first means the count below ignores those ids even if the
        // manager still lists them.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int alarmSeq = pref.getInt(context, "ClockWidgetObject" + appWidgetIds[i], -1);
            if (alarmSeq > -1) {
                ZZZILog.i("ZZZIAppWidgetProvider", "onDeleted. id : " + appWidgetIds[i]);
                pref.remove(context, "ClockWidgetObject" + appWidgetIds[i]);
            }
        }

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] widgetIds3x3 = mgr.getAppWidgetIds(new ComponentName(context, ZZZIAppWidgetProvider.class));
        int cnt = 0;
        for (int j = 0; j < widgetIds3x3.length; j++) {
            int alarmSeq = pref.getInt(context, "ClockWidgetObject" + widgetIds3x3[j], -1);
            if (alarmSeq > -1)
                cnt++;
        }

        // Zero means no configured widget of this class is left, so the alarm aimed at this class
        // is cancelled.
        if (cnt == 0) {
            ZZZILog.i("ZZZIAppWidgetProvider", "stopService");
            new AppWidgetAlarm(context.getApplicationContext(), "3x3").stopAlarm();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm intent carries no action, so super.onReceive dispatches none of the widget
        // callbacks for it; for system broadcasts it runs the matching onUpdate, onDeleted and so
        // on before the redraw below.
        super.onReceive(context, intent);
        ZZZILog.i("ZZZIAppWidgetProvider", "onReceive");
        // Any broadcast, including system widget events, redraws every configured widget of both
        // sizes; all but a delete or disable re-arm the next minute, so onDeleted's cancel holds.
        ZZZIAppWidgetUtil.updateWidget(context);
        if (!AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())
                && !AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction()))
            new AppWidgetAlarm(context.getApplicationContext(), "3x3").startAlarm();
    }
}
