/*
 * Tests the clock home-screen widget, the boot receiver, the clock service and GCM registration
 * and push under Robolectric. Widgets are made through ShadowAppWidgetManager, and the
 * ClockWidgetObject<id> preference picks the picture that widget draws. The widget provider keeps
 * a one-minute alarm while a configured widget exists, and the test reads it back through
 * ShadowAlarmManager. The services are found in the shadow's started-services queue and then run
 * through Robolectric service controllers.
 */
package kr.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.gcm.MyGcmListenerService;
import kr.dorsania.common.gcm.MyInstanceIDListenerService;
import kr.dorsania.common.gcm.RegistrationIntentService;
import kr.dorsania.widget.ZZZIAppWidgetProvider;
import kr.dorsania.widget.ZZZIAppWidgetSelectActivity;
import kr.dorsania.widget.ZZZIClockService;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndPushTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aConfiguredClockWidgetIsDrawnAndRedrawnEveryMinute() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Two widgets are made so that only one is configured; the other must get no time image.
        int configured = widgets.createWidget(ZZZIAppWidgetProvider.class, R.layout.zzzi_appwidget_clock);
        int unconfigured = widgets.createWidget(ZZZIAppWidgetProvider.class, R.layout.zzzi_appwidget_clock);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configured);
        ZZZIAppWidgetSelectActivity select = Robolectric.buildActivity(ZZZIAppWidgetSelectActivity.class, configure).setup().get();
        // Picking list item 1 saves 1 for this widget and returns the widget id in the result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, PreferenceUtil.getInstance().getInt(context, "ClockWidgetObject" + configured, -1));
        assertEquals(configured, shadowOf(select).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        ImageView object = widgets.getViewFor(configured).findViewById(R.id.bg);
        assertEquals(R.drawable.multi_stone, shadowOf(object.getDrawable()).getCreatedFromResId());
        assertNotNull(((ImageView) widgets.getViewFor(configured).findViewById(R.id.time)).getDrawable());
        assertEquals(null, ((ImageView) widgets.getViewFor(unconfigured).findViewById(R.id.time)).getDrawable());

        // A plain intent to the provider schedules one alarm, and that alarm targets the provider
        // itself.
        new ZZZIAppWidgetProvider().onReceive(context, new Intent(context, ZZZIAppWidgetProvider.class));
        assertEquals(Arrays.asList(ZZZIAppWidgetProvider.class.getName()), minuteAlarmTargets());
        ShadowAlarmManager.ScheduledAlarm minute = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long now = System.currentTimeMillis();
        // The trigger falls on a whole minute. For example, now = 10:00:30.250 gives 10:01:00.000,
        // which lies in (now, now + 60000].
        assertEquals(0, minute.getTriggerAtMs() % 60000);
        assertTrue(minute.getTriggerAtMs() > now && minute.getTriggerAtMs() <= now + 60000);

        // Deleting the only configured widget cancels the minute alarm.
        new ZZZIAppWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configured));
        assertTrue(minuteAlarmTargets().isEmpty());
    }

    /**
     * Each scheduled alarm's saved intent must name a component, since its class name is read.
     */
    private List<String> minuteAlarmTargets() {
        List<String> targets = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return targets;
    }

    @Test
    public void bootStartsTheClockServiceWhichRedrawsOnTimeTicks() {
        // The receiver may start more than one service, so the loop skips queued starts until it
        // reaches the clock service.
        new ZZZIAlarmInitReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started;
        do {
            started = shadowOf(context).getNextStartedService();
        } while (!ZZZIClockService.class.getName().equals(started.getComponent().getClassName()));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(ZZZIAppWidgetProvider.class, R.layout.zzzi_appwidget_clock);
        // The object is set to 3 before the service starts. On the next time tick the widget is
        // redrawn with that picture.
        PreferenceUtil.getInstance().putInt(context, "ClockWidgetObject" + id, 3);
        Robolectric.buildService(ZZZIClockService.class, started).create().startCommand(0, 1);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Idling the main looper delivers the TIME_TICK broadcast to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView object = widgets.getViewFor(id).findViewById(R.id.bg);
        assertEquals(R.drawable.multi_moon, shadowOf(object.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void registrationSavesTheTokenAndAPushedMessageArrives() {
        Intent started;
        // The registration start is already queued before the test starts any service.
        do {
            started = shadowOf(context).getNextStartedService();
        } while (!RegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        MainScreenTest.settle();
        String token = PreferenceUtil.getInstance().getString(context, "zzzi_gcm_token", null);
        assertNotNull(token);

        // A token refresh starts the registration service again.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        Bundle message = new Bundle();
        message.putString("from", "/topics/global");
        message.putString("message", "Good news");
        // The pushed message goes in as extras keyed "from" and "message". The listener logs it
        // under its own tag, and the last such log is checked.
        Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtras(message)).create().startCommand(0, 1);
        String logged = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyGcmListenerService")) logged = item.msg;
        assertEquals("Message: Good news", logged);
    }
}
