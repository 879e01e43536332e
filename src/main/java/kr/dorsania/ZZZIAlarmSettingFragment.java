/*
 * Runs the alarm-setting screen, where a rotating dial sets the time of one alarm and taps or long
 * presses turn it on, off or open a weekday picker. The alarm comes from the launching intent,
 * else from the saved last alarm id, else from the first stored alarm; bindViews then wires the
 * dial so each 2.5 units of rotation moves a working Calendar by five minutes. When a drag ends,
 * saveAlarmTask runs one second later on the main-thread handler, copies the picked time into the
 * alarm, saves it and refreshes the manage page. Tutorial overlays are chosen from completion
 * flags on the host activity, and once the first four steps are done a background task fetches an
 * unread notice and shows a button for it.
 */
package kr.dorsania;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kr.dorsania.common.CommonToast;
import kr.dorsania.common.Define;
import kr.dorsania.common.NavigationUtil;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.SettingManager;
import kr.dorsania.common.Util;
import kr.dorsania.common.VibratorUtil;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseFragment;
import kr.dorsania.common.view.CustomTextView;
import kr.dorsania.common.view.RedDialog;
import kr.dorsania.common.view.RotateImageView;
import kr.dorsania.http.OkHttpManager;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.AlarmObject;
import kr.dorsania.widget.ZZZIAppWidgetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ZZZIAlarmSettingFragment extends BaseFragment implements DialogInterface.OnClickListener,
		View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Set in loadAlarmData; until then it is null, which is why showGuide and setPagingEnabled
	 * check it before use.
	 */
	private ZZZIMainFragmentActivity activity = null;
	
	private ArrayList<AlarmInfo> alarmList = null;
	private AlarmInfo alarm = null;
	/**
	 * Id of the alarm last opened here, read from preferences so a later visit returns to the same
	 * alarm.
	 */
	private int lastAlarmId = 0;
	
	private RelativeLayout timeLayout = null;
	private LinearLayout alarmTimeLayout = null;
	private LinearLayout dayOfWeekLayout = null;
	private CustomTextView offText = null;
	private CustomTextView hourText = null;
	private CustomTextView minuteText = null;
	private CustomTextView ampmText = null;
	
	/**
	 * The four formatters use a fixed US locale so the hour, minute and AM/PM text look the same
	 * on every device; the hour pattern used is chosen by is24HourFormat.
	 */
	private SimpleDateFormat hour12Format = new SimpleDateFormat("hh", Locale.US);
	private SimpleDateFormat hour24Format = new SimpleDateFormat("HH", Locale.US);
	private SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.US);
	private SimpleDateFormat amPmFormat = new SimpleDateFormat("aa", Locale.US);
	
	private RelativeLayout settingAlarmLayout = null;
	
	private RelativeLayout bgLayout = null;
	private ImageView bgImage = null;
	private ImageView shadowImage = null;
	
	private RotateImageView rotateView = null;
	private ImageView rotateImage = null;
	private ImageView handleImage = null;
	private ImageView rotateEffectImage = null;
	private ImageView timeIconImage = null;
	private ImageView rotateBgImage = null;
	
	private RelativeLayout guideLayout = null;
	private TextView guideText = null;
	private ImageView guideImage = null;
	
	private ImageView noticeButton = null;
	
	/**
	 * Snapped angle at which the last five-minute step was applied; steps are counted from here,
	 * not from the raw touch value.
	 */
	private float lastRotateAngle = 0;
	/**
	 * Raw angle from the previous move event; its difference from the new angle gives the drag
	 * direction and speed.
	 */
	private float lastTouchValue = 0;
	/**
	 * Background effect drawable currently shown; 0 means none yet, so the next call draws
	 * directly instead of cross-fading.
	 */
	private int lastEffectRes = 0;
	
	private Calendar calendar = null;
	
	private TextView recomText = null;

	/**
	 * Opacity given to the rotation effect during a drag; onTouchUp fades out from this value and
	 * resets it to 0.
	 */
	float  alphaLevel = 0;
	Drawable[] amDrawables = null;
	Drawable[] pmDrawables = null;
	
	/**
	 * Set once the dial is spun far enough to start the test alarm, so later move and up events do
	 * nothing.
	 */
	boolean testTriggered = false;
	
	private int lastEffectDrawable = 0;
	
	/**
	 * Cached icon and label from the last updateTimeState call; 0 and null mean nothing cached, so
	 * the next call sets both views.
	 */
	private int lastTimeIconRes = 0;
	private String lastRepeatText = null;
	private String repeatText = null;
	
	/**
	 * Hours of alarms saved exactly on the hour, in save order, compared with a key sequence in
	 * checkDebugSequence.
	 */
	private ArrayList<Integer> recentHours = null;
	
	/**
	 * Time picked on the dial; -1 means the dial has not moved since load or refreshAlarm, and
	 * saveAlarmTask then keeps the alarm's own value.
	 */
	private int pickedHour = -1;
	private int pickedMinute =-1;
	
	private boolean debugMode = false;
	private boolean is24HourFormat = false;
	
	/**
	 * Drawable id of the tutorial overlay on screen, or 0 when none is shown.
	 */
	private int currentGuide = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.zzzi_main, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		loadAlarmData();
		// loadAlarmData leaves alarm null only when there are no alarms and the activity is
		// closing, so no views are bound in that case.
		if (alarm == null) return;
		bindViews();
		
		// The notice check waits until the rotate, test, press and pull tutorial steps are all
		// done.
		if (activity.isDoneRotate && activity.isDoneTest && activity.isDonePress && activity.isDonePull) {
			startNoticeTask();
		}
	}
	
	private void loadAlarmData() {
		activity = (ZZZIMainFragmentActivity)getActivity();
		alarm = activity.getIntent().getParcelableExtra("intent.extra.alarm");
		lastAlarmId = PreferenceUtil.getInstance().getInt(activity, "setting_last_alarm_id", 0);
		
		if (alarm == null) {
			alarmList = ZZZIAlarmUtil.getAlarms(activity);
			// With no saved alarms there is nothing to edit, so the screen closes, and
			// onActivityCreated stops after this return.
			if (alarmList == null || alarmList.size() == 0) {
				CommonToast.show(activity, "알람이 없어요.");
				activity.finish();
				return;
			}
			
			// 현재 설정해야하는 alarm을 체킹합니다.
			for (AlarmInfo alarmInfo : alarmList) {
				if (alarmInfo.id == lastAlarmId) {
					alarm = alarmInfo;
				}
			}
			
			// A saved id that matches no alarm is reset to 0 and the first alarm is edited
			// instead.
			if (alarm == null) {
				PreferenceUtil.getInstance().putInt(activity, "setting_last_alarm_id", 0);
				alarm = alarmList.get(0);
			}
		} else {
			// An alarm passed in the intent becomes the remembered alarm for later visits.
			PreferenceUtil.getInstance().putInt(activity, "setting_last_alarm_id", alarm.id);
		}
		
		recentHours = new ArrayList<Integer>();
		debugMode = PreferenceUtil.getInstance().getBoolean(activity, "zzzi_global_debug_mode", false);

		is24HourFormat = DateFormat.is24HourFormat(activity);
		ZZZIAlarmUtil.resetStatusBarIcon(activity);

		ZZZIAppWidgetUtil.updateWidget(activity);
	}
	
	private void bindViews() {
		settingAlarmLayout = (RelativeLayout) activity.findViewById(R.id.layout_setting_alarm);
		settingAlarmLayout.setOnClickListener(this);
		
		bgLayout = (RelativeLayout) activity.findViewById(R.id.layout_bg);
		bgImage = (ImageView) activity.findViewById(R.id.img_bg);
		shadowImage = (ImageView) activity.findViewById(R.id.img_shadow);
		
		guideLayout = (RelativeLayout) activity.findViewById(R.id.layout_guide_main);
		guideText = (TextView) activity.findViewById(R.id.text_guide);
		guideImage = (ImageView) activity.findViewById(R.id.img_guide);
		noticeButton = (ImageView) activity.findViewById(R.id.btn_notice);
		
		alarmTimeLayout = (LinearLayout) activity.findViewById(R.id.layout_alarm_time);
		alarmTimeLayout.setOnClickListener(this);
		alarmTimeLayout.setOnLongClickListener(this);
		// While a finger is down on the time area, paging is disabled; returning false leaves the
		// click and long-click listeners free to handle the same gesture.
		alarmTimeLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down on the time area, paging is disabled. On release it is
				// enabled again.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setPagingEnabled(false);
					break;
				case MotionEvent.ACTION_UP:
					setPagingEnabled(true);
					break;
				}
				return false;
			}
		});
		
		offText = (CustomTextView) activity.findViewById(R.id.text_off);
		timeLayout = (RelativeLayout) activity.findViewById(R.id.layout_time);
		dayOfWeekLayout = (LinearLayout) activity.findViewById(R.id.layout_below_time);
		dayOfWeekLayout.setOnClickListener(this);
		
		hourText = (CustomTextView) activity.findViewById(R.id.text_hour); 
		hourText.setLetterSpacing20(-0.9f);
		minuteText = (CustomTextView) activity.findViewById(R.id.text_min);
		minuteText.setLetterSpacing20(-0.9f);
		ampmText = (CustomTextView) activity.findViewById(R.id.text_ampm);
		ampmText.setLetterSpacing20(0.5f);
		
		rotateImage = (ImageView) activity.findViewById(R.id.img_rotate);
		rotateEffectImage = (ImageView) activity.findViewById(R.id.img_rotate_effect);
		rotateBgImage = (ImageView) activity.findViewById(R.id.img_rotate_bg);
		timeIconImage = (ImageView) activity.findViewById(R.id.img_time_icon);
		handleImage = (ImageView) activity.findViewById(R.id.img_handle);
		
		// Each array holds the current effect first and the other one second, matching the
		// transition direction chosen in updateBackgroundEffect.
		amDrawables = Util.getDrawableArray(activity, R.drawable.main_rotation_effect_am, R.drawable.main_rotation_effect_pm);
		pmDrawables = Util.getDrawableArray(activity, R.drawable.main_rotation_effect_pm, R.drawable.main_rotation_effect_am);
		
		applyAlarmView();
		
		calendar = Calendar.getInstance();
		// The date is fixed, so only the hour and minute matter; calendar.add in adjustTime can
		// then wrap past midnight and the hour is read back correctly.
		calendar.set(2013, 7, 31, alarm.hour, alarm.minutes);
		hourText.setText((is24HourFormat ? hour24Format : hour12Format).format(calendar.getTime()));
		minuteText.setText(minuteFormat.format(calendar.getTime()));
		
		rotateView = (RotateImageView) activity.findViewById(R.id.layout_rotate);
		rotateView.setRotatable(false);
		rotateView.setRotateImageViewTouchListener(new RotateImageView.RotateImageViewTouchListener() {
			// A touch down fades in the background and effect images. It enables a disabled alarm
			// through toggleAlarm; for an enabled one it cancels any pending save so a new drag
			// merges with the last one. The first touch ever also marks the rotate tutorial done.
			@Override
			public void onTouchDown() {
				// set background/rotate effect image
				Util.startAlphaAnimation(activity, bgImage, 500, true);
				Util.startAlphaAnimation(activity, rotateEffectImage, 1000, true);
			
				// enable/disable alarm on down
				if (alarm.enabled) handler.removeCallbacks(saveAlarmTask);
				else toggleAlarm();
				
				// 처음 다이얼을 돌렸다면, 가이드가 달라집니다
				if (!activity.isDoneRotate) {
					activity.isDoneRotate = true;
					PreferenceUtil.getInstance().putBoolean(activity, "setting_done_rotate", true);
					hideImageGuide(true);
				}
			}
			
			@Override
			public void onTouchMove(float angle) {
				// Once the reported angle reaches 3600, the pending save is cancelled and the test
				// alarm screen opens for the current alarm; testTriggered keeps this from running
				// twice.
				if (!testTriggered && angle >= 3600.0f) {
					rotateView.setEnabled(false);
					
					handler.removeCallbacks(saveAlarmTask);
					CommonToast.show(activity, R.string.start_test_alarm);
					
					NavigationUtil.gotoTestAlarm(activity, alarm);
					activity.finish();
					
					testTriggered = true;
				} else {
					// The sign of the change since the last event picks the forward or reverse
					// effect image, and the image is only reset when the direction changes.
					float diffTouch = angle - lastTouchValue;
					if (diffTouch > 0) {
						if (lastEffectDrawable != R.drawable.main_rotation_effect)
							rotateEffectImage.setImageResource(R.drawable.main_rotation_effect);
						lastEffectDrawable = R.drawable.main_rotation_effect;
					} else if (diffTouch < 0) {
						if (lastEffectDrawable != R.drawable.main_rotation_effect_rev)
							rotateEffectImage.setImageResource(R.drawable.main_rotation_effect_rev);
						lastEffectDrawable = R.drawable.main_rotation_effect_rev;
					}
					
					// Faster drags make the effect more visible: a change of 0.5 gives 0.1, a
					// change of 2 gives 0.2, a change of 9 gives 9/3/5 = 0.6, rounded to two
					// decimals.
					if (diffTouch > -1 && diffTouch < 1) {
						alphaLevel = 0.1f;
					} else if ((diffTouch > -3 && diffTouch < -1) || (diffTouch > 1 && diffTouch < 3)) {
						alphaLevel = 0.2f;
					} else {
						alphaLevel = Math.abs(diffTouch) / 3 / 5;
						alphaLevel = Math.round(alphaLevel * 100) / (float) 100;
					}
					
					Util.setAlphaForView(rotateEffectImage, alphaLevel);
					
					lastTouchValue = angle;
					
					// The angle is snapped down to a multiple of 2.5 before counting steps.
					// Example: lastRotateAngle 5.0 and raw angle 12.7 snap to 12.5, a move of 7.5,
					// so adjustTime(3) adds 15 minutes.
					angle = ((int) (angle / 2.5f)) * 2.5f;
					
					float moveAngle = angle - lastRotateAngle;
					if (moveAngle >= 2.5f || moveAngle <= -2.5f) {
						adjustTime((int) (moveAngle / 2.5f));
						lastRotateAngle = angle;
					}
				}
			}
			
			// While tutorial 01, 02, 04 or 06 is shown, lifting the finger leaves paging disabled
			// so the user cannot page away from the step.
			@Override
			public void onTouchUpDirect() {
				// 가이드 예외처리!
				if (getCurrentGuide() == R.drawable.ntuto_01 || getCurrentGuide() == R.drawable.ntuto_02
						|| getCurrentGuide() == R.drawable.ntuto_04 || getCurrentGuide() == R.drawable.ntuto_06) {
				} else {
					setPagingEnabled(true);
				}
			}
			
			@Override
			public void onTouchDownDirect() {
				setPagingEnabled(false);
			}
			
			@Override
			public void onTouchUp() {
				// After the test alarm has been started, the fade-out and save are skipped.
				if (!testTriggered) {
					// set background/rotate effect image
					Util.startAlphaAnimation(activity, bgImage, 500, false);
					Util.startAlphaAnimation(activity, rotateEffectImage, 1000, Math.abs(alphaLevel), false, null);
					alphaLevel = 0;
					
					// The handler belongs to the thread that built the fragment, so saveAlarmTask
					// runs there one second after the last drag ends; a new touch down within that
					// second cancels it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							handler.removeCallbacks(saveAlarmTask);
							handler.postDelayed(saveAlarmTask, 1000L);
						}
					}).start();
				}
			}
		});
		
		// Starts the dial at the alarm's time, using the same 2.5 units per five minutes as the
		// drag handling.
		rotateView.setInitAngle(angleOf(alarm));
		
		recomText = (TextView) activity.findViewById(R.id.text_recom);
		if (debugMode)
			recomText.setText("debug mode");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// 안해본 항목에 대해서만 가이드를 띄워줍니다.
		showGuide();
	}
	
	/**
	 * Shows the first tutorial step not yet done, in the order rotate, test, press, pull, long
	 * press, pull left, all. The press step waits for the alarm to be on, and the last step waits
	 * for it to be off.
	 */
	public void showGuide() {
		// This can run before onActivityCreated has set activity, or after it found no alarm, so
		// it returns early in those cases.
		if (activity == null || alarm == null) return;
		
		if (!activity.isDoneRotate) showImageGuide(R.drawable.ntuto_01);
		else if (!activity.isDoneTest) showImageGuide(R.drawable.ntuto_02);
		else if (!activity.isDonePress) {
			// only alarm on!
			if (alarm.enabled)
				showImageGuide(R.drawable.ntuto_04);
		} else if (!activity.isDonePull) {
			showImageGuide(R.drawable.ntuto_05);
		} else if (!activity.isDoneLongPress) {
			showImageGuide(R.drawable.ntuto_06);
		} else if (!activity.isDonePullLeft) {
			showImageGuide(R.drawable.ntuto_07);
		} else if (!activity.isDoneAll) {
			// all alarm off!
			if (!alarm.enabled) {
				PreferenceUtil.getInstance().putBoolean(activity, "setting_done_all", true);
				if (!alarm.enabled)
					showImageGuide(R.drawable.ntuto_08);
			}
		}
	}
	
	/**
	 * Moves the working time by diffPosition steps of five minutes each, reads back hour and
	 * minute, and updates the digits, icon, label and background. A short vibration marks every
	 * quarter hour, for example at 7:15 or 7:30.
	 */
	private void adjustTime(float diffPosition) {
		calendar.add(Calendar.MINUTE, (int) (diffPosition * 5.0f));
		
		pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
		pickedMinute = calendar.get(Calendar.MINUTE);
		
		hourText.setText((is24HourFormat ? hour24Format : hour12Format).format(calendar.getTime()));
		minuteText.setText(minuteFormat.format(calendar.getTime()));
		
		updateBackgroundEffect(pickedHour);
		updateTimeState(pickedHour, pickedMinute);
		
		// vibrate on 15 min
		if ((pickedMinute % 15) == 0)
			VibratorUtil.vibrateRotate(activity);
	}
	
	/**
	 * Only applies when the alarm already has a weekday set; the new value is saved on a
	 * background task while the label is refreshed at once.
	 */
	public void setAlarmDayOfWeek(int dayOfWeek) {
		if (alarm.daysOfWeek != null) {
			alarm.daysOfWeek = new AlarmInfo.DaysOfWeek(dayOfWeek);
			
			ampmText.setText(getString(R.string.repeat_time, repeatText));
			
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ZZZIAlarmUtil.saveAlarm(activity, alarm);
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * Flips the alarm's enabled state, pushes it to the manage page, animates the views and lets
	 * the dial rotate only while enabled; the stored alarm is updated on a separate thread.
	 */
	private void toggleAlarm() {
		alarm.enabled = !alarm.enabled;
		updateManageFragment();
		
		updateAlarmViews();
		rotateView.setRotatable(alarm.enabled);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ZZZIAlarmUtil.enableAlarm(activity, alarm.id, alarm.enabled);
			}
		}).start();
	}
	
	private void updateAlarmViews() {
		if (alarm.enabled) {
			// Turning on cancels a pending fade of the off text, so it cannot fade out after the
			// time has faded in.
			fadeHandler.removeCallbacks(showOffTextTask);
			Util.setAlphaForView(offText, 0);
			
			updateTimeState(alarm.hour, alarm.minutes);
			updateBackgroundEffect(alarm.hour);
			refreshDayOfWeek();
			
			Util.startTransition(activity, handleImage, R.drawable.main_handle1, R.drawable.main_handle2, 1000);
			Util.startAlphaAnimation(activity, timeLayout, 1000, true);
			Util.startAlphaAnimation(activity, rotateBgImage, 1000, true);
		} else {
			// Turning off cancels a pending save, so a drag just before the switch is not stored.
			handler.removeCallbacks(saveAlarmTask);
			Util.startTransition(activity, handleImage, R.drawable.main_handle2, R.drawable.main_handle1, 1000);
			Util.startAlphaAnimation(activity, timeLayout, 1000, false);
			Util.startAlphaAnimation(activity, offText, 1000, true);
			Util.startAlphaAnimation(activity, rotateBgImage, 1000, false);
			
			// The off text is faded out again 1.5 seconds after it appears.
			fadeHandler.postDelayed(showOffTextTask, 1500);
			CommonToast.show(activity, activity.getString(R.string.alarm_off,
					AlarmObject.getDefaultAlarmObject(alarm.alarmseq).alarmName));
		}
	}
	
	/**
	 * Resets the dial screen for the current alarm: the alarm look is applied, the overlays start
	 * transparent, and either the time, weekdays and effect fade in or the screen stays in its off
	 * state.
	 */
	private void applyAlarmView() {
		AlarmObject.setAlarmObjectView(1, alarm, rotateImage, shadowImage, bgLayout);
		Util.setAlphaForView(offText, 0);
		Util.setAlphaForView(timeLayout, 0);
		Util.setAlphaForView(bgImage, 0);
		Util.setAlphaForView(handleImage, 0);
		Util.setAlphaForView(rotateEffectImage, 0);
		
		if (alarm.enabled) {
			updateTimeState(alarm.hour, alarm.minutes);
			
			refreshDayOfWeek();
			handleImage.setImageResource(R.drawable.main_handle2);
			updateBackgroundEffect(alarm.hour);
			
			Util.startAlphaAnimation(activity, timeLayout, 1000, true);
		} else {
			Util.setAlphaForView(rotateBgImage, 0);
			Util.setAlphaForView(offText, 0);
			handleImage.setImageResource(R.drawable.main_handle1);
		}
		
		Util.startAlphaAnimation(activity, handleImage, 1000, true);
	}
	
	/**
	 * Gives the dial angle for the alarm time, 2.5 units per full five minutes. Example: 7:32
	 * gives (452 / 5) = 90 steps, times 2.5 = 225; 23:55 gives 717.5.
	 */
	private float angleOf(AlarmInfo alarm) {
		return ((float) ((alarm.hour * 60 + alarm.minutes) / 5)) * 2.5f;
	}
	
	/**
	 * Picks a time-of-day icon by hour and a label for the current language; Korean uses four hour
	 * bands, other languages add separate midnight and noon labels. Example: 12:00 gives the noon
	 * label and 12:30 the afternoon label.
	 */
	private void updateTimeState(int hour, int minute) {
		int iconRes = 0;
		String lang = Util.getLocaleLanguage(activity);
		
		if (hour >= 5 && hour < 9) iconRes = R.drawable.main_time_icon_twilight;
		else if (hour >= 9 && hour < 17) iconRes = R.drawable.main_time_icon_day;
		else if (hour >= 17 && hour < 21) iconRes = R.drawable.main_time_icon_evening;
		else iconRes = R.drawable.main_time_icon_night;
		
		// 한국어
		if ("ko".equalsIgnoreCase(lang)) {
			if (hour >= 5 && hour < 9) repeatText = getString(R.string.morning);
			else if (hour >= 9 && hour < 17) repeatText = getString(R.string.afternoon);
			else if (hour >= 17 && hour < 21) repeatText = getString(R.string.evening);
			else repeatText = getString(R.string.night);
		} else {
			if (hour == 0 && minute == 0) {
				repeatText = getString(R.string.set_midnight);
			} else if (hour >= 0 && hour < 12) {
				repeatText = getString(R.string.set_morning);
			} else if (hour == 12 && minute == 0) {
				repeatText = getString(R.string.set_noon);
			} else if (hour >= 12 && hour < 17) {
				repeatText = getString(R.string.set_afternoon);
			} else if (hour >= 17 && hour < 21) {
				repeatText = getString(R.string.set_evening);
			} else if (hour >= 21 && hour < 24) {
				repeatText = getString(R.string.set_night);
			}
		}
		
		// On the first call after a reset both views are set; later calls only touch a view when
		// its value has changed.
		if (lastTimeIconRes == 0) {
			timeIconImage.setImageResource(iconRes);
			ampmText.setText(getString(R.string.repeat_time, repeatText));
		} else {
			if (iconRes != lastTimeIconRes)
				timeIconImage.setImageResource(iconRes);
			if (repeatText != lastRepeatText)
				ampmText.setText(getString(R.string.repeat_time, repeatText));
		}
		
		lastTimeIconRes = iconRes;
		lastRepeatText = repeatText;
	}
	
	/**
	 * Shows the saved alarm time, formatted from timeInMillis, followed by a message chosen by the
	 * alarm's hour, one string per hour from 0 to 23.
	 */
	public void showAlarmToast(long timeInMillis) {
		int hour = alarm.hour;
		
		int strRes = 0;
		if (hour >= 0 && hour < 1) strRes = R.string.alarm_toast_0;
		else if (hour >= 1 && hour < 2) strRes = R.string.alarm_toast_1;
		else if (hour >= 2 && hour < 3) strRes = R.string.alarm_toast_2;
		else if (hour >= 3 && hour < 4) strRes = R.string.alarm_toast_3;
		else if (hour >= 4 && hour < 5) strRes = R.string.alarm_toast_4;
		else if (hour >= 5 && hour < 6) strRes = R.string.alarm_toast_5;
		else if (hour >= 6 && hour < 7) strRes = R.string.alarm_toast_6;
		else if (hour >= 7 && hour < 8) strRes = R.string.alarm_toast_7;
		else if (hour >= 8 && hour < 9) strRes = R.string.alarm_toast_8;
		else if (hour >= 9 && hour < 10) strRes = R.string.alarm_toast_9;
		else if (hour >= 10 && hour < 11) strRes = R.string.alarm_toast_10;
		else if (hour >= 11 && hour < 12) strRes = R.string.alarm_toast_11;
		else if (hour >= 12 && hour < 13) strRes = R.string.alarm_toast_12;
		else if (hour >= 13 && hour < 14) strRes = R.string.alarm_toast_13;
		else if (hour >= 14 && hour < 15) strRes = R.string.alarm_toast_14;
		else if (hour >= 15 && hour < 16) strRes = R.string.alarm_toast_15;
		else if (hour >= 16 && hour < 17) strRes = R.string.alarm_toast_16;
		else if (hour >= 17 && hour < 18) strRes = R.string.alarm_toast_17;
		else if (hour >= 18 && hour < 19) strRes = R.string.alarm_toast_18;
		else if (hour >= 19 && hour < 20) strRes = R.string.alarm_toast_19;
		else if (hour >= 20 && hour < 21) strRes = R.string.alarm_toast_20;
		else if (hour >= 21 && hour < 22) strRes = R.string.alarm_toast_21;
		else if (hour >= 22 && hour < 23) strRes = R.string.alarm_toast_22;
		else strRes = R.string.alarm_toast_23;
		
		VibratorUtil.vibrate(activity);
		CommonToast.show(activity, ZZZIAlarmUtil.formatToast(activity, timeInMillis)
				+ "\n" + activity.getString(strRes), 1);
	}
	
	/**
	 * Hours 5 to 16 use the AM effect and all others the PM effect; when the effect changes, the
	 * array whose first drawable is the current one is used for the transition.
	 */
	private void updateBackgroundEffect(int hour) {
		int bgEffect = 0;
		
		if (hour >= 5 && hour < 17) bgEffect = R.drawable.main_rotation_effect_am;
		else bgEffect = R.drawable.main_rotation_effect_pm;
		
		if (lastEffectRes == 0) {
			rotateBgImage.setImageResource(bgEffect);
			Util.startAlphaAnimation(activity, rotateBgImage, 1000, true);
		} else {
			if (bgEffect != lastEffectRes) {
				if (lastEffectRes == R.drawable.main_rotation_effect_am)
					Util.startTransition(activity, rotateBgImage, amDrawables, 500);
				else
					Util.startTransition(activity, rotateBgImage, pmDrawables, 500);
			}
		}
		
		lastEffectRes = bgEffect;
	}

	/**
	 * Handles the three buttons of a question dialog: positive and negative both store that it was
	 * answered, and positive also opens a web page.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			PreferenceUtil.getInstance().putBoolean(activity, "inner_question_confirm", true);
			NavigationUtil.gotoBrowser(activity, "http://goo.gl/WEgjFu");
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			PreferenceUtil.getInstance().putBoolean(activity, "inner_question_confirm", true);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			// 나중에 하기에선 오늘 날짜를 기록해둔다...
			Calendar cal = Calendar.getInstance();
			// Later stores today's day of the month.
			PreferenceUtil.getInstance().putInt(activity, "inner_question_later", cal.get(Calendar.DATE));
			break;
		}
		dialog.dismiss();
	}

	/**
	 * Runs the delayed fade-out of the off text posted by updateAlarmViews.
	 */
	Handler fadeHandler = new Handler();
	Runnable showOffTextTask = new Runnable() {
		@Override
		public void run() {
			Util.startAlphaAnimation(activity, offText, 1000, false);
		}
	};
	
	/**
	 * Runs saveAlarmTask; every post is preceded by removeCallbacks, so at most one save is
	 * pending.
	 */
	Handler handler = new Handler();
	Runnable saveAlarmTask = new Runnable() {
		@Override
		public void run() {
			rotateView.setRotatable(false);
			
			// A -1 value means the dial was not moved, so the alarm keeps its stored hour or
			// minute.
			if (pickedHour >= 0) alarm.hour = pickedHour;
			if (pickedMinute >= 0) alarm.minutes = pickedMinute;
			
			ZZZILog.i("ZZZIAlarmSettingFragment", "saveAlarm run!!! hour : " + alarm.hour + ", min : " + alarm.minutes);
			
			if (!activity.isDoneTest) {
				showImageGuide(R.drawable.ntuto_02);
			}
			
			// Saving returns the next alarm time in milliseconds, which the toast then shows.
			long timeInMillis = ZZZIAlarmUtil.saveAlarm(activity, alarm);
			showAlarmToast(timeInMillis);
			updateManageFragment();
			
			// Only saves exactly on the hour are recorded for the debug sequence.
			if (alarm.minutes == 0) {
				recentHours.add(alarm.hour);
				
				checkDebugSequence();
			}
		}
	};
	
	/**
	 * Shows one tutorial overlay, positions its image and decides whether paging is disabled.
	 * Steps 02 and 08 also add a tap action on the overlay. Asking for the guide already shown
	 * does nothing.
	 */
	public void showImageGuide(int drawableRes) {
		// 새로 생기는것과 기존의 것이 이전꺼랑 같다면, 그냥 무시합니다.
		if (currentGuide == drawableRes) return;
		currentGuide = drawableRes;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		switch (drawableRes) {
		case R.drawable.ntuto_01:
			setPagingEnabled(false);
			guideText.setText(R.string.guide_01);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			guideImage.setLayoutParams(lp);
			break;
		case R.drawable.ntuto_02:
			setPagingEnabled(false);
			guideText.setText(R.string.guide_02);
			// Tapping the test step asks for storage read permission; if granted, the step is
			// marked done and the test alarm opens 500 ms later, and if denied the screen closes.
			guideLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() == null) return;

					AndPermission.with(getActivity())
							.runtime()
							.permission(
									"android.permission.READ_EXTERNAL_STORAGE"
							)
							.onGranted(new Action<List<String>>() {
								@Override
								public void onAction(List<String> permissions) {
									activity.isDoneTest = true;
									PreferenceUtil.getInstance().putBoolean(activity, "setting_done_test", true);
									hideImageGuide(true);

									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											NavigationUtil.gotoTestAlarm(activity, alarm);
										}
									}, 500);
								}
							})
							.onDenied(new Action<List<String>>() {
								@Override
								public void onAction(List<String> permissions) {
									if (getActivity() != null)
										getActivity().finish();
								}
							})
							.start();
				}
			});
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			guideImage.setLayoutParams(lp);
			break;
		case R.drawable.ntuto_04:
			setPagingEnabled(false);
			guideText.setText(R.string.guide_04);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			guideImage.setLayoutParams(lp);
			break;
		case R.drawable.ntuto_05:
			guideText.setText(R.string.guide_05);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			guideImage.setLayoutParams(lp);
			break;
		case R.drawable.ntuto_06:
			setPagingEnabled(false);
			guideText.setText(R.string.guide_06);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			guideImage.setLayoutParams(lp);
			break;
		case R.drawable.ntuto_07:
			guideText.setText(R.string.guide_07);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			guideImage.setLayoutParams(lp);
			break;
		case R.drawable.ntuto_08:
			setPagingEnabled(false);
			guideText.setText(R.string.guide_08);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			guideImage.setLayoutParams(lp);
			// Tapping the final step marks the tutorial complete, hides it, re-enables paging and
			// turns the alarm back on.
			guideLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PreferenceUtil.getInstance().putBoolean(activity, "setting_done_all", true);
					hideImageGuide(true);
					
					setPagingEnabled(true);
					toggleAlarm();
				}
			});
			break;
		}
		
		guideLayout.setVisibility(View.VISIBLE);
		guideImage.setImageResource(drawableRes);
	}
	
	/**
	 * Clearing currentGuide first lets the same guide be shown again later; with isFade the
	 * overlay is removed only after its 500 ms fade ends.
	 */
	public void hideImageGuide(boolean isFade) {
		currentGuide = 0;
		
		if (isFade) {
			Util.startAlphaAnimation(activity, guideLayout, 500, false, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					guideLayout.setVisibility(View.GONE);
					guideLayout.clearAnimation();
				}
			});
		} else {
			Util.setAlphaForView(guideLayout, 0);
			guideLayout.setVisibility(View.GONE);
			guideLayout.clearAnimation();
		}
	}
	
	public void setImgGuideAlpha(float value) {
		Util.setAlphaForView(guideLayout, value);
	}
	
	private void startNoticeTask() {
		new NoticeTask().execute();
	}
	
	/**
	 * Fetches a notice on a background thread and builds the notice button on the main thread in
	 * onPostExecute.
	 */
	class NoticeTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			return fetchNotice(params);
		}
		
		@Override
		protected void onPostExecute(JSONObject notice) {
			showNotice(notice);
		}
		
		/**
		 * Sends the id of the last read notice and the device language, and returns the parsed
		 * JSON, or null for an empty reply or one that is not valid JSON.
		 */
		protected JSONObject fetchNotice(Void... params) {
			String lang = Util.getLocaleLanguage(activity);
			int latestId = PreferenceUtil.getInstance().getInt(activity, "zzzi_latest_notice_seq", 0);
			
			String url = activity.getString(R.string.HOST_DOMAIN) + activity.getString(R.string.GET_NOTICE);
			LinkedHashMap<String, String> dataMap = new LinkedHashMap<String, String>();
			dataMap.put("id", String.valueOf(latestId));
			dataMap.put("ln", lang);
			
			String string = OkHttpManager.getInstance().run(url, dataMap);
			
			if (string != null && !string.isEmpty()) {
				try {
					return new JSONObject(string);
				} catch (JSONException e) {
					ZZZILog.e("ZZZIAlarmSettingFragment", e);
				}
			}
			return null;
		}
		
		/**
		 * Only a notice with an id shows the blinking button; a null result leaves the screen
		 * unchanged.
		 */
		protected void showNotice(JSONObject notice) {
			super.onPostExecute(notice);
			if (notice != null) {
				final String id = notice.optString("id");
				final String title = notice.optString("title");
				final String content = notice.optString("content");
				final String more = notice.optString("link");
				
				if (Util.isNotNull(id)) {
					// 안읽은 노티스가 생기면, 애니메이션과 함께 읽을 수 있는 버튼을 만든다
					noticeButton.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.twincle_twice);
					noticeButton.startAnimation(anim);
					
					noticeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Opening the notice stores its id as read, so the next fetch sends it
							// as the latest seen.
							PreferenceUtil.getInstance().putInt(activity, "zzzi_latest_notice_seq", Integer.parseInt(id));
							
							final RedDialog dialog = new RedDialog(activity);
							dialog.setTitle(title);
							dialog.setMessage(content);
							if (Util.isNotNull(more))
								dialog.setPositiveButton(getString(R.string.notice_dialog_more), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();
										
										ZZZIApplication.sendGAEvent("notice", "main_notice", "read notice");
										Util.startAlphaAnimation(activity, noticeButton, 1000, false);
										noticeButton.setVisibility(View.GONE);
										
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(more));
						        		activity.startActivity(i);
									}
								});
							
							dialog.setNegativeButton(getString(R.string.notice_dialog_close), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.cancel();
									
									Util.startAlphaAnimation(activity, noticeButton, 1000, false);
									noticeButton.setVisibility(View.GONE);
								}
							});
							dialog.setCanceledOnTouchOutside(false);
							
							dialog.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Rebuilds the weekday row with one child per entry of the weekday array: the day name from
	 * resources when set, a dot when not.
	 */
	private void refreshDayOfWeek() {
		dayOfWeekLayout.removeAllViews();
		
		boolean[] daysOfWeekArray = alarm.daysOfWeek.getBooleanArray();
		String[] dayOfWeekArray = getResources().getStringArray(R.array.set_dayofweek);
		for (int i = 0; i < daysOfWeekArray.length; i++) {
			if (daysOfWeekArray[i]) addDayLabel(dayOfWeekArray[i]);
			else addDayDot();
		}
	}
	
	/**
	 * Each label is 24 dp wide, the same as a dot, so days stay aligned whether set or not.
	 */
	private void addDayLabel(String text) {
		TextView dayText = new TextView(activity);
		dayText.setLayoutParams(new LinearLayout.LayoutParams(Util.dpToPx(activity, 24.0f), LinearLayout.LayoutParams.WRAP_CONTENT));
		dayText.setTextAppearance(activity, R.style.AmPmText);
		dayText.setShadowLayer(0.7f, 0.7f, 0.7f, 0x80000000);
		dayText.setGravity(Gravity.CENTER_HORIZONTAL);
		dayText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/zzzi_main.ttf"));
		
		dayText.setText(text);
		
		dayOfWeekLayout.addView(dayText);
	}
	
	private void addDayDot() {
		ImageView dotImage = new ImageView(activity);
		dotImage.setLayoutParams(new LinearLayout.LayoutParams(Util.dpToPx(activity, 24.0f), LinearLayout.LayoutParams.WRAP_CONTENT));
		dotImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		dotImage.setImageResource(R.drawable.main_dayset_dot);
		
		dayOfWeekLayout.addView(dotImage);
	}
	
	/**
	 * Lets other screens switch the alarm state through the same path as a tap.
	 */
	public void alarmOff() {
		toggleAlarm();
	}
	
	@Override
	public void onClick(View view) {
		// Both time areas act alike: before the first dial rotation they show the rotate tutorial;
		// otherwise an enabled alarm opens the weekday picker and a disabled one is turned on.
		switch (view.getId()) {
		case R.id.layout_alarm_time:
		case R.id.layout_below_time:
			// 가이드 예외처리!
			if (!activity.isDoneRotate && (getCurrentGuide() != R.drawable.ntuto_01)) {
				showImageGuide(R.drawable.ntuto_01);
			} else if (alarm.enabled) {
				// On confirm the picker's alarm replaces the current one, the weekday row is
				// rebuilt and the manage page updated; the pull tutorial is shown if not yet done.
				WeekSelector sel = new WeekSelector(this, alarm);
				sel.setCanceledOnTouchOutside(false);
				sel.setWeekSelectCompleteListener(new WeekSelector.WeekSelectCompleteListener() {
					@Override
					public void onWeekSelected(AlarmInfo alarm) {
						if (!activity.isDonePull) {
							showImageGuide(R.drawable.ntuto_05);
						}
						
						ZZZIAlarmSettingFragment.this.alarm = alarm;
						refreshDayOfWeek();
						
						updateManageFragment();
					}
				});
				sel.show();
				
				// 처음 설정을 클릭했다면, 가이드가 달라집니다
				if (!activity.isDonePress) {
					// The first use of the picker completes the press tutorial step.
					hideImageGuide(true);
					activity.isDonePress = true;
					PreferenceUtil.getInstance().putBoolean(activity, "setting_done_off", true);
				}
			} else toggleAlarm();
			break;
		}
	}
	
	/**
	 * Compares the recorded hours, as text, with the key sequence; on a match the list is cleared
	 * and debug mode is toggled, saved and shown.
	 */
	private void checkDebugSequence() {
		if (Arrays.toString(recentHours.toArray()).equals(Arrays.toString(Define.KEY_DEBUG_MODE.toArray()))) {
			recentHours.clear();

			debugMode = !debugMode;
			SettingManager.getInstance(activity).setDebugMode(debugMode);

			CommonToast.show(activity, "Start debug mode : " + debugMode);
			recomText.setText(debugMode ? "debug mode" : "");
		}
	}

	/**
	 * Switches the screen to another alarm: it is remembered, drawn on the dial and the digits,
	 * and the dial and all cached values are reset so applyAlarmView redraws everything. When the
	 * fragment is not attached, it navigates away instead.
	 */
	public void refreshAlarm(AlarmInfo alarm) {
		this.alarm = alarm;
		
		if (getActivity() == null) {
			NavigationUtil.gotoAlarmSettingForCrash();
			return;
		}
		
		PreferenceUtil.getInstance().putInt(activity, "setting_last_alarm_id", this.alarm.id);
		
		AlarmObject.setAlarmObjectView(1, alarm, rotateImage, shadowImage, bgLayout);
		
		calendar = Calendar.getInstance();
		calendar.set(2013, 7, 31, this.alarm.hour, this.alarm.minutes);
		hourText.setText((is24HourFormat ? hour24Format : hour12Format).format(calendar.getTime()));
		minuteText.setText(minuteFormat.format(calendar.getTime()));
		
		rotateView.setRotatable(false);
		rotateView.setInitMoveAngle();
		rotateView.setInitAngle(angleOf(this.alarm));
		
		// Without these resets a stale snapped angle or picked time from the previous alarm would
		// be applied on the next drag or save.
		lastRotateAngle = 0;
		lastTouchValue = 0;
		pickedHour = -1;
		pickedMinute = -1;
		
		lastEffectRes = 0;
		lastTimeIconRes = 0;
		lastRepeatText = null;
		repeatText = null;
		
		applyAlarmView();
	}
	
	public AlarmInfo getSettedAlarm() {
		return alarm;
	}
	
	/**
	 * The manage page is given the current alarm.
	 */
	private void updateManageFragment() {
		((ZZZIAlarmManageFragment)activity.getPagerAdapter().getItem(ZZZIMainFragmentActivity.ALARM_LIST_ITEM_NO)).setAlarmInfo(alarm);
	}

	/**
	 * A long press turns an enabled alarm off; while the long-press tutorial is shown this also
	 * completes that step and shows the pull-left step two seconds later if it is not done.
	 */
	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.layout_alarm_time:
			if (alarm.enabled) {
				if (getCurrentGuide() == R.drawable.ntuto_06) {
					PreferenceUtil.getInstance().putBoolean(activity, "setting_done_long_press", true);
					
					hideImageGuide(true);
					activity.isDoneLongPress = true;
					
					if (!activity.isDonePullLeft) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								showImageGuide(R.drawable.ntuto_07);
							}
						}, 2000);
					}
					
					setPagingEnabled(true);
				}
				
				VibratorUtil.vibrate(activity);
				toggleAlarm();
			}
			break;
		}

		// Returning true consumes the long press, so onClick does not also run for the same
		// gesture.
		return true;
	}
	
	/**
	 * Rotates the dial by addingValue and moves the time by addingValue / 5 steps, so addingValue
	 * 10 gives two steps, 10 minutes; nothing happens before the dial is bound.
	 */
	public void rotate(final int addingValue) {
		if (rotateView != null) {
			rotateView.rotate(addingValue);
			VibratorUtil.vibrateRotate(activity);
			adjustTime(addingValue / 5.0f);
		}
	}
	
	public int getCurrentGuide() {
		return currentGuide;
	}
	
	/**
	 * Paging is only changed while the activity exists and is not finishing.
	 */
	private void setPagingEnabled(boolean enabled) {
		if (activity != null && !activity.isFinishing())
			activity.setPagingEnabled(enabled);
	}
}
