package kr.dorsania.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kr.dorsania.R;
import kr.dorsania.ZZZIAlarmActivity;
import kr.dorsania.ZZZIApplication;
import kr.dorsania.ZZZIMainFragmentActivity;
import kr.dorsania.ZZZIMapActivity;
import kr.dorsania.ZZZIWeatherActivity;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.MusicInfo;

/**
 * Where the screens lead.
 */
public class NavigationUtil {

    /**
     * The main screen on its setting page, for the remembered alarm.
     */
    public static void gotoAlarmSetting(Context context) {
        gotoAlarmSetting(context, null);
    }

    /**
     * The main screen on its setting page, for this alarm, or the remembered one when null.
     */
    public static void gotoAlarmSetting(Context context, AlarmInfo alarm) {
        Intent intent = new Intent(context, ZZZIMainFragmentActivity.class);
        // NEW_TASK lets a Context that is not an Activity start the screen, such as the
        // Application used by gotoAlarmSettingForCrash. CLEAR_TOP finishes the screens above an
        // existing main screen instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("position", ZZZIMainFragmentActivity.ALARM_SETTING_ITEM_NO);
        // The extra is put even when alarm is null. Every screen reads the alarm under this same
        // key.
        intent.putExtra("intent.extra.alarm", alarm);
        context.startActivity(intent);
    }

    /**
     * Reopens the main screen from a page that lost its screen.
     */
    public static void gotoAlarmSettingForCrash() {
        // The Application context is used because no screen is left to start from.
        gotoAlarmSetting(ZZZIApplication.getApplication());
    }

    /**
     * Rings the alarm now.
     */
    public static void gotoTestAlarm(Context context, AlarmInfo alarm) {
        Intent intent = new Intent(context, ZZZIAlarmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("intent.extra.alarm", alarm);
        // "test" marks a ring started by hand. An alert from the receiver carries "receiver"
        // instead.
        intent.putExtra("from", "test");
        context.startActivity(intent);
    }

    /**
     * The weather page for this alarm and the song that played.
     */
    public static void gotoWeather(Context context, AlarmInfo alarm, MusicInfo musicInfo) {
        Intent intent = new Intent(context, ZZZIWeatherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("intent.extra.alarm", alarm);
        intent.putExtra("musicInfo", musicInfo);
        context.startActivity(intent);
    }

    /**
     * The place picker; its result comes back to the calling activity under requestCode.
     */
    public static void gotoMap(Context context, int requestCode) {
        ((Activity) context).startActivityForResult(new Intent(context, ZZZIMapActivity.class), requestCode);
    }

    public static void gotoBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A Context that is not an Activity needs NEW_TASK here. If no app can view the URL,
        // startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void gotoMusicPlayer(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void gotoZZZIFacebook(Context context) {
        // The page address comes from the ZZZI_FACEBOOK string resource.
        gotoBrowser(context, context.getString(R.string.ZZZI_FACEBOOK));
    }
}
