/*
 * Builds the alarm app's two system notifications and registers the channel they post to.
 * getMusicNotification only builds and returns a notification that reopens ZZZIAlarmActivity with
 * the alarm, and leaves posting it to the caller. showAlarmNotification builds and posts at once a
 * dismissible notification that opens ZZZIMainFragmentActivity at the music log position. On
 * Android O and later both builders name the channel "kr.dorsania", so createChannel must have run
 * before either is shown there, or the system does not display it.
 */
package kr.dorsania.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import kr.dorsania.R;
import kr.dorsania.ZZZIAlarmActivity;
import kr.dorsania.ZZZIMainFragmentActivity;
import kr.dorsania.common.Util;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.MusicInfo;

/**
 * Util Class for Notification generation
 *
 */
public class NotificationUtil {

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns null for a null alarmInfo, and otherwise a built but unposted notification. The from
     * argument only controls the full-screen intent, because the tap intent always carries "noti".
     */
    public static Notification getMusicNotification(Context context, AlarmInfo alarmInfo, String from) {
        if (alarmInfo == null) return null;

        Intent notificationIntent = new Intent(context, ZZZIAlarmActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("intent.extra.alarm", alarmInfo);
        notificationIntent.putExtra("from", "noti");

        // FLAG_CANCEL_CURRENT with request code 1001 drops any earlier matching PendingIntent, so
        // a tap delivers the alarm passed in this call.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 1001, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = getNotificationManager(context);

        NotificationCompat.Builder nBuilder;

        // From Android O on, a notification must name a channel; "kr.dorsania" has to match the id
        // registered in createChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nBuilder = new NotificationCompat.Builder(context, "kr.dorsania");
            nBuilder.setCategory("kr.dorsania");
        } else {
            nBuilder = new NotificationCompat.Builder(context);
        }

        // Auto-cancel is off, so tapping leaves the notification showing. The priority only counts
        // below Android O; from O on, the channel's importance applies instead.
        nBuilder
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.statusbar_icons)
                .setContentTitle(context.getString(R.string.goodmorning))
                .setContentText(context.getString(R.string.noti_alarm_text))
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setSound(null)
        ;

        // Only a "receiver" call on Android Q or later gets the full-screen intent.
        if ("receiver".equals(from) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            nBuilder.setFullScreenIntent(pendingIntent, true);
        }

        return nBuilder.build();
    }

    /**
     * Does nothing if context, info or musicInfo is null. Posting under tag "noti_music_tag" and
     * id info.id means a later call for the same alarm replaces this one.
     */
    public static void showAlarmNotification(Context context, AlarmInfo info, MusicInfo musicInfo, Bitmap bitmapIcon) {
        if (context == null || info == null || musicInfo == null) return;

        Intent notificationIntent = new Intent(context, ZZZIMainFragmentActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("position", ZZZIMainFragmentActivity.MUSIC_LOG_ITEM_NO);

        // Flags 0 reuse an existing matching PendingIntent for request code 1002 as it is.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 1002, notificationIntent, 0);

        // For example, title "Morning" with artist "Band" gives "Morning-Band"; when Util.isNull
        // reports no artist, the text is just the title.
        String tail = ((Util.isNull(musicInfo.artist)) ? "" : "-" + musicInfo.artist);


        String musicText = musicInfo.title + tail;

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(context.getString(R.string.noti_music_text, musicText));

        NotificationManager notificationManager = getNotificationManager(context);

        NotificationCompat.Builder nBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nBuilder = new NotificationCompat.Builder(context, "kr.dorsania");
            nBuilder.setCategory("kr.dorsania");
        } else {
            nBuilder = new NotificationCompat.Builder(context);
        }

        nBuilder
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.statusbar_icons)
                .setContentTitle(context.getString(R.string.goodmorning))
                .setContentText(context.getString(R.string.noti_music_text, musicText))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setStyle(bigStyle)
                .setSound(null)
        ;

        // Resized to a 64 dp square without filtering, so a non-square bitmap is stretched.
        if (bitmapIcon != null) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapIcon
                    , Util.dpToPx(context, 64.0F)
                    , Util.dpToPx(context, 64.0F)
                    , false);
            nBuilder.setLargeIcon(scaledBitmap);
        }

        Notification n = nBuilder.build();

        notificationManager.cancel(info.id);
        notificationManager.notify("noti_music_tag", info.id, n);
    }

    /**
     * Needs Android O or later, where NotificationChannel exists, and has no version check of its
     * own, so callers must guard it.
     */
    @SuppressLint("NewApi")
    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                "kr.dorsania",
                "from. zzzi",
                NotificationManager.IMPORTANCE_HIGH);

        channel.enableLights(true);
        channel.setLightColor(Color.CYAN);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);
        channel.setSound(null, null);

        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.createNotificationChannel(channel);
    }
}
