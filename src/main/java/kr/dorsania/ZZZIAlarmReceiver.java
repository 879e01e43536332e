package kr.dorsania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.ByPassActivity;
import kr.dorsania.model.AlarmInfo;

/**
 * The AlarmManager alert opens the alarm screen through ByPassActivity; "kr.dorsania.cancel_snooze"
 * from the snooze dialog ends the snooze and releases its alarm, as the full-turn dismiss does.
 */
public class ZZZIAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("kr.dorsania.cancel_snooze".equals(intent.getAction())) {
            AlarmInfo snoozed = intent.getParcelableExtra("intent.extra.alarm");
            // A missing extra gives -1, which matches no row, so the snooze is still cleared and
            // the alert set again.
            ZZZIAlarmUtil.releaseAlarm(context, snoozed == null ? -1 : snoozed.id);
            return;
        }

        // The alarm may have been deleted after its alert was set; then no screen opens.
        AlarmInfo alarm = ZZZIAlarmUtil.getAlarm(context.getContentResolver(), intent.getIntExtra(ZZZIAlarmUtil.ALARM_ID, -1));
        if (alarm == null) {
            ZZZILog.e("ZZZIAlarmReceiver", "no alarm for the alert");
            return;
        }

        Intent bypass = new Intent(context, ByPassActivity.class);
        bypass.putExtra("intent.extra.alarm", alarm);
        bypass.putExtra("from", "receiver");
        // Starting an activity from a receiver's context needs a new task.
        bypass.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(bypass);
    }
}
