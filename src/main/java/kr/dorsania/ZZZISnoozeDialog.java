/*
 * Counts a snooze down to a target wall-clock time in a dialog shown over the lock screen.
 * initialize starts a one-second Timer whose task posts each tick to the handler, so the text is
 * updated on the handler's thread. The dialog closes itself at zero. The off button instead
 * broadcasts a snooze cancel and ends the alarm, and back presses are ignored.
 */
package kr.dorsania;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.model.AlarmInfo;

public class ZZZISnoozeDialog extends Dialog{

	private ZZZIAlarmActivity activity = null;
	private TextView timeText = null;
	private ImageView offButton = null;
	/**
	 * Absolute time in System.currentTimeMillis terms; each tick recomputes the remainder from it
	 * rather than decrementing a counter, so late ticks do not drift.
	 */
	private long targetMillis = 0;
	private AlarmInfo alarmInfo = null;
	
	private AdView adView = null;
	
	private Timer timer = null;
	private long remainMillis = 0;
	/**
	 * Bound to the looper of the thread that builds the dialog; posting through it keeps view
	 * access off the Timer thread.
	 */
	private Handler handler = new Handler();
	// Updates the remaining time every second on the UI thread and closes the dialog when it runs out
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					remainMillis = targetMillis - System.currentTimeMillis();
					if(remainMillis < 0) {
						remainMillis = 0;
					}
					// Example: 125000 ms left gives 125000 / 1000 / 60 = 2 and 125 % 60 = 5, shown
					// as 02:05.
					timeText.setText(String.format("%02d:%02d",(int)(remainMillis / 1000 / 60),(int)(remainMillis / 1000 % 60)));
					if(remainMillis <= 0){
						// Cancelling the task and its Timer stops further ticks and the Timer thread.
						cancelSnoozeTimer();
						if (activity != null && !activity.isFinishing()) {
							if (isShowing()) {
								dismiss();
							}
						}
					}
				}
			});
		}
	};
	
	public ZZZISnoozeDialog(ZZZIAlarmActivity activity, long targetMillis, AlarmInfo alarmInfo) {
		super(activity, R.style.TranslucentDialog);

		final Window window = getWindow();
		// Lets the dialog show over the lock screen, dismiss the keyguard and wake the screen;
		// keep-screen-on is cleared so the display may sleep during the countdown.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.targetMillis = targetMillis;
		this.alarmInfo = alarmInfo;
		initialize(activity);
	}

	private void initialize(ZZZIAlarmActivity activity) {
		this.activity = activity;
		setContentView(R.layout.zzzi_snooze);

		// adView stays null when the hide-ads preference is true, which is why dismiss checks it.
		if(!PreferenceUtil.getInstance().getBoolean(activity, "zzzi_inapp_hide_ads", false)){
			adView = new AdView(activity);
			adView.setAdUnitId(activity.getString(R.string.admod_unit_id));
			adView.setAdSize(AdSize.BANNER);
			
			RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adView.setLayoutParams(params);
			
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_snooze_alarm);
			layout.addView(adView);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		timeText = (TextView) findViewById(R.id.text_snooze_time);
		offButton = (ImageView) findViewById(R.id.text_off);
		offButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order: close, stop ticking, tell ZZZIAlarmReceiver to cancel this alarm's
				// snooze, then let the activity finish the alarm.
				dismiss();
				if (timerTask != null) {
					cancelSnoozeTimer();
				}
				Intent intent = new Intent(activity, ZZZIAlarmReceiver.class);
				intent.setAction("kr.dorsania.cancel_snooze");
				intent.putExtra("intent.extra.alarm", alarmInfo);
				activity.sendBroadcast(intent);
				
				activity.finishAlarm();
			}
		});
		
		
		timer = new Timer();
		// First tick runs at once, later ones about 1000 ms after the previous.
		timer.schedule(timerTask, 0L, 1000L);
	}
	
	@Override
    public void dismiss() {
		// Releases the banner before the window closes.
		if (adView != null) {
			adView.destroy();
		}
        super.dismiss();
        
	}
	
	@Override
	// 백버튼 막기
	public void onBackPressed() {
	}

	/**
	 * Nulling timerTask makes later calls skip it.
	 */
	public void cancelSnoozeTimer(){
		if (timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null)
			timer.cancel();
	}
}
