/*
 * Renders the clock widgets and keeps them and their minute cycle going. The three-argument
 * updateWidget draws one widget: it formats the current time and date and turns each string into a
 * bitmap with a bundled font. It then picks the background and shadow from the widget's stored
 * alarmSeq and pushes a RemoteViews whose tap opens the main activity. The one-argument form walks
 * every placed widget of both providers, skips those with no stored choice, and draws each with
 * its stored size.
 */
package kr.dorsania.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kr.dorsania.R;
import kr.dorsania.ZZZIAlarmUtil;
import kr.dorsania.ZZZIMainFragmentActivity;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.model.AlarmObject;

public class ZZZIAppWidgetUtil {

    public static void updateWidget(Context context, int appWidgetId, String size) {

        Calendar cal = Calendar.getInstance();
        String time12h = "";
        String time24h = "";
        // The pattern puts a semicolon between hours and minutes: at 14:05 the 12-hour text is
        // "02;05" and the 24-hour text is "14;05".
        SimpleDateFormat time12hFormat = new SimpleDateFormat("hh;mm", Locale.US);
        SimpleDateFormat time24hFormat = new SimpleDateFormat("HH;mm", Locale.US);
        time12h = time12hFormat.format(cal.getTime());
        time24h = time24hFormat.format(cal.getTime());

        String date = "", dateKo = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("E MM / dd", Locale.US);
        SimpleDateFormat dateFormatKo = new SimpleDateFormat("MM / dd E", Locale.KOREAN);
        // Upper-cased English form, e.g. Tuesday March 5 gives "TUE 03 / 05".
        date = dateFormat.format(cal.getTime()).toUpperCase();
        // Korean form appends the weekday suffix to the Korean weekday name, e.g. "03 / 05 화요일".
        dateKo = dateFormatKo.format(cal.getTime()) + "요일";

        Bitmap bm_time = null;
        Bitmap bm_date = null;
        Bitmap bm_am_pm = null;

        RemoteViews views = null;

        String time = "";
        // The device's 12/24-hour setting picks the time text, and a Korean locale swaps in the
        // Korean date.
        if (DateFormat.is24HourFormat(context)) {
            time = time24h;
        } else {
            time = time12h;
        }
        if (Util.isLocaleKor(context)) {
            date = dateKo;
        }

        // Defaults to 0 here rather than -1, so a widget with no stored choice is drawn with the
        // rotating background.
        int alarmSeq = PreferenceUtil.getInstance().getInt(context, "ClockWidgetObject" + appWidgetId, 0);

        // Bitmap sizes are in dp and differ per layout: the large time text is 50 dp in a 240 by
        // 45 dp bitmap, the small one 48 dp in 230 by 42.
        if ("3x3".equals(size)) {
            views = new RemoteViews(context.getPackageName(), R.layout.zzzi_appwidget_clock);
            bm_time = getTextBitmap(context, time, Color.WHITE, "fonts/zzzi_main.ttf", 50, 240, 45);
            bm_date = getTextBitmap(context, date, Color.WHITE, "fonts/zzzi_widget.ttf", 14, 120, 20);
            bm_am_pm = getTextBitmap(context, ZZZIAlarmUtil.getTimeText(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)), Color.WHITE, "fonts/zzzi_widget.ttf", 14, 120, 18);
        } else if ("2x2".equals(size)) {
            views = new RemoteViews(context.getPackageName(), R.layout.zzzi_appwidget_clock_2x2);
            bm_time = getTextBitmap(context, time, Color.WHITE, "fonts/zzzi_main.ttf", 48, 230, 42);
            bm_date = getTextBitmap(context, date, Color.WHITE, "fonts/zzzi_widget.ttf", 12, 90, 15);
            bm_am_pm = getTextBitmap(context, ZZZIAlarmUtil.getTimeText(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)), Color.WHITE, "fonts/zzzi_widget.ttf", 12, 120, 18);
        }

        // alarmSeq 0 selects a fixed drawable; any other value takes the alarm object's own
        // resource.
        views.setImageViewResource(R.id.bg, alarmSeq == 0 ? R.drawable.main_rotate_widget : AlarmObject.getDefaultAlarmObject(alarmSeq).alarmRes);
        views.setImageViewBitmap(R.id.time, bm_time);
        views.setImageViewBitmap(R.id.date, bm_date);
        views.setImageViewResource(R.id.time_icon, ZZZIAlarmUtil.getTimeIcon(cal.get(Calendar.HOUR_OF_DAY)));
        views.setImageViewBitmap(R.id.ampm, bm_am_pm);
        // The shadow is looked up by alarmSeq even when it is 0.
        views.setImageViewResource(R.id.shadow, AlarmObject.getDefaultAlarmObject(alarmSeq).alarmShadow);

        Intent i = new Intent(context, ZZZIMainFragmentActivity.class);

        // Tapping anywhere on the clock view opens the main activity.
        views.setOnClickPendingIntent(R.id.clock_object, PendingIntent.getActivity(context, 0, i, 0));

        AppWidgetManager widget = AppWidgetManager.getInstance(context);
        // Replaces the widget's whole view each time, so every call has to set all images.
        widget.updateAppWidget(appWidgetId, views);
    }

    public static void updateWidget(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        PreferenceUtil pref = PreferenceUtil.getInstance();
        int[] widgetIds3x3 = mgr.getAppWidgetIds(new ComponentName(context, ZZZIAppWidgetProvider.class));
        for (int i = 0; i < widgetIds3x3.length; i++) {
            int alarmSeq = pref.getInt(context, "ClockWidgetObject" + widgetIds3x3[i], -1);
            if (alarmSeq > -1) {
                ZZZILog.i("ZZZIAppWidgetUtil", "updateWidget : " + widgetIds3x3[i]);
                // The stored size takes precedence over the provider; the default applies only if
                // no size was saved.
                String size = pref.getString(context, "ClockWidgetObjectSize" + widgetIds3x3[i], "3x3");
                updateWidget(context, widgetIds3x3[i], size);
            }
        }
        // The small widget's ids are handled the same way, with "2x2" as the default size.
        int[] widgetIds2x2 = mgr.getAppWidgetIds(new ComponentName(context, ZZZIAppWidgetProvider2x2.class));
        for (int i = 0; i < widgetIds2x2.length; i++) {
            int alarmSeq = pref.getInt(context, "ClockWidgetObject" + widgetIds2x2[i], -1);
            if (alarmSeq > -1) {
                ZZZILog.i("ZZZIAppWidgetUtil", "updateWidget : " + widgetIds2x2[i]);
                String size = pref.getString(context, "ClockWidgetObjectSize" + widgetIds2x2[i], "2x2");
                updateWidget(context, widgetIds2x2[i], size);
            }
        }
    }

    /**
     * Starts the clock service, which redraws on time ticks, and re-arms the minute alarm for each
     * widget size that has at least one instance placed.
     */
    public static void restartClockService(Context context) {
        context.startService(new Intent(context, ZZZIClockService.class));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName provider = new ComponentName(context, ZZZIAppWidgetProvider2x2.class);
        // Counts every placed widget, configured or not, so an unconfigured instance still re-arms
        // the alarm.
        if (appWidgetManager.getAppWidgetIds(provider).length > 0) {
            new AppWidgetAlarm(context.getApplicationContext(), "2x2").startAlarm();
        }

        provider = new ComponentName(context, ZZZIAppWidgetProvider.class);
        if (appWidgetManager.getAppWidgetIds(provider).length > 0) {
            new AppWidgetAlarm(context.getApplicationContext(), "3x3").startAlarm();

        }
    }

    /**
     * Draws text centered in a width by height dp bitmap; textSize is in dp too.
     */
    public static Bitmap getTextBitmap(Context context, String text, int color, String path, int textSize, int width, int height) {

        Typeface tf = Typeface.createFromAsset(context.getAssets(), path);

        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // dpToPx converts every dp argument, so text and bitmap scale together with screen
        // density.
        paint.setTextSize(Util.dpToPx(context, textSize));
        // Bounds are measured with the typeface that draws, so vertical centering uses its metrics.
        paint.setTypeface(tf);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Color.BLACK is 0xFF000000; masking it with 0x80000000 keeps alpha 0x80, giving a roughly
        // half-transparent black shadow one pixel right and down.
        paint.setShadowLayer(1f, 1f, 1f, Color.BLACK & 0x80000000);
        // ARGB_4444 keeps transparency while using two bytes per pixel.
        Bitmap bm = Bitmap.createBitmap(Util.dpToPx(context, width), Util.dpToPx(context, height), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bm);
        // Center alignment puts x at the middle, and the baseline sits half the text height below
        // the vertical center. E.g. a 90 px tall bitmap with bounds top -50 and bottom 0 gives 45
        // + 25 = 70, so the text spans 20 to 70.
        canvas.drawText(text, bm.getWidth() / 2, bm.getHeight() / 2 + (bounds.bottom - bounds.top) / 2, paint);

        return bm;
    }
}
