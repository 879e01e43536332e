/*
 * Schedules the next alarm again when a boot, an alarm change or any other action reaches this
 * receiver. On boot it first resets the stored snooze to -1, disables expired alarms and
 * afterwards restarts the clock service. On an alarm change it schedules again only when another
 * sender reports no alarm set and one of ours is still due.
 */
package kr.dorsania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.widget.ZZZIAppWidgetUtil;

public class ZZZIAlarmInitReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		final String action = intent.getAction();		
		ZZZILog.i("ZZZIAlarmInitReceiver " + action);

		// Without a content resolver the alarm data cannot be read, so nothing is scheduled.
		if (context.getContentResolver() == null) {
			ZZZILog.e("ZZZIAlarmInitReceiver : FAILURE unable to get content resolver.  Alarms inactive.");
			return;
		}

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			ZZZILog.e("ZZZIAlarmInitReceiver","setNextAlert : "+action);
			ZZZIAlarmUtil.saveSnoozeAlert(context,-1,-1L);
			ZZZIAlarmUtil.disableExpiredAlarms(context);
			ZZZIAlarmUtil.setNextAlert(context);
			ZZZIAppWidgetUtil.restartClockService(context);

		} else if (action.equals("android.intent.action.ALARM_CHANGED")) {
			// A missing alarmSet extra reads as false and a missing from as null, which the check
			// below treats as another sender because equals(null) is false.
			boolean alarmSet = intent.getBooleanExtra("alarmSet", false);
			String from = intent.getStringExtra("from");
			
			if(Util.isNotNull(from)){
				ZZZILog.i("ZZZIAlarmInitReceiver","from : "+from+", "+alarmSet);		
			}
			else{
				ZZZILog.i("ZZZIAlarmInitReceiver","from : null, "+alarmSet);		
			}
			// another app changed the alarm state: re-register our next alarm if one is pending
			if(!context.getPackageName().equals(from) && !alarmSet
					&& ZZZIAlarmUtil.calculateNextAlert(context)!=null)
			{	
				ZZZILog.i("ZZZIAlarmInitReceiver","retry setNextAlarm");
				ZZZIAlarmUtil.setNextAlert(context);
			}

		} else {

			ZZZILog.e("ZZZIAlarmInitReceiver","setNextAlert : "+action);
			ZZZIAlarmUtil.setNextAlert(context);
		}
	}
}
