/*
 * Turns each AlarmInfo into a list row that shows the image of its default AlarmObject, the hour
 * and minute text and a strip of day labels or dots. The alarms list is the caller's object and is
 * shared with the fragment, while the 24-hour setting is read once in the constructor. Rows are
 * recycled through an AlarmRowHolder kept in the view tag. An alarm flagged for animation slides
 * its image in once, with a rotation driven by CutstomInterpolator reporting every interpolated
 * value to a listener.
 */
package kr.dorsania;

import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.dorsania.common.Util;
import kr.dorsania.common.view.CustomTextView;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.AlarmObject;

public class ZZZIAlarmManageListAdapter extends BaseAdapter {

	private ZZZIMainFragmentActivity activity = null;
	private ArrayList<AlarmInfo> alarms = null;
	private LayoutInflater inflater = null;
	/**
	 * Locale.US keeps the hour and minute digits in ASCII whatever the device locale.
	 */
	private SimpleDateFormat hourFormat = new SimpleDateFormat("hh", Locale.US);
	private SimpleDateFormat twentyFourHourFormat = new SimpleDateFormat("HH", Locale.US);
	private SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.US);
	private Calendar calendar = null;
	/**
	 * Read once at construction, so a later change to the system clock format is only picked up by
	 * a new adapter.
	 */
	private boolean is24Hour = false;

	public ZZZIAlarmManageListAdapter(ZZZIMainFragmentActivity activity, ArrayList<AlarmInfo> alarms) {
		this.activity = activity;
		this.alarms = alarms;
		this.inflater = LayoutInflater.from(activity);
		this.calendar = Calendar.getInstance();
		this.is24Hour = DateFormat.is24HourFormat(this.activity);
	}

	@Override
	public int getCount() {
		return alarms.size();
	}

	@Override
	public AlarmInfo getItem(int position) {
		return alarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return alarms.get(position).id;
	}

	/**
	 * Only swaps the reference, so the caller still has to call notifyDataSetChanged.
	 */
	public void setData(ArrayList<AlarmInfo> alarms) {
		this.alarms = alarms;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.alarm_list_row, parent, false);

			AlarmRowHolder holder = new AlarmRowHolder();

			holder.rowLayout = (RelativeLayout) v.findViewById(R.id.layout_alarm_row);
			holder.alarmImage = (ImageView) v.findViewById(R.id.alarm_img);
			holder.hourText = (CustomTextView) v.findViewById(R.id.text_hour);
			holder.minuteText = (CustomTextView) v.findViewById(R.id.text_min);
			holder.ampmText = (CustomTextView) v.findViewById(R.id.text_ampm);
			holder.belowTimeLayout = (LinearLayout) v.findViewById(R.id.layout_below_time);
			holder.contentArea = (RelativeLayout) v.findViewById(R.id.content_area);
			v.setTag(holder);
		}

		AlarmRowHolder holder = (AlarmRowHolder) v.getTag();

		AlarmInfo alarm = alarms.get(position);

		if (alarm != null) {

			AlarmObject alObj = AlarmObject.getDefaultAlarmObject(alarm.alarmseq);
			if (alObj != null) {

				// Only alarmType 0 with a positive resource shows an image. Every other case
				// clears the image so a recycled row does not keep the previous alarm's picture.
				if (alObj.alarmType == 0) {
					if (alObj.alarmRes > 0) {

						holder.alarmImage.setImageResource(alObj.alarmRes);

						if (alarm.animation) {
							// The flag is cleared before animating, so later rebinds of the same
							// alarm do not play the slide again.
							alarm.animation = false;
							animateSlideIn(holder.alarmImage);
						}
					} else {
						holder.alarmImage.setImageDrawable(null);
					}
				} else {
					holder.alarmImage.setImageDrawable(null);
				}
			} else {
				holder.alarmImage.setImageDrawable(null);
			}

			if (alarm.enabled) {

				holder.contentArea.setVisibility(View.VISIBLE);

				// Only hour and minute are used from this calendar, so the fixed date does not
				// affect the text. For example, hour 14 and minutes 5 give "02" and "05" in
				// 12-hour mode and "14" in 24-hour mode.
				calendar = Calendar.getInstance();
				calendar.set(2013, 7, 31, alarm.hour, alarm.minutes);

				holder.hourText.setText((is24Hour ? twentyFourHourFormat : hourFormat).format(calendar.getTime()));
				holder.minuteText.setText(minuteFormat.format(calendar.getTime()));
				holder.ampmText.setText(ZZZIAlarmUtil.getTimeText(activity, alarm.hour, alarm.minutes));

				addDayViews(holder.belowTimeLayout, alarm);

			} else {
				// A disabled alarm hides the whole time and days area and shows only the image.
				holder.contentArea.setVisibility(View.GONE);
			}
		}
		return v;
	}

	private void addDayViews(LinearLayout layout, AlarmInfo alarm) {
		// Clearing first stops a recycled row from piling new day views onto old ones.
		layout.removeAllViews();

		boolean[] alarmDays = alarm.daysOfWeek.getBooleanArray();
		String[] days = activity.getResources().getStringArray(R.array.set_dayofweek);

		// Index i of the day flags matches index i of the set_dayofweek strings. A set day shows
		// its label and an unset day shows a dot, both 22dp wide so the columns line up.
		for (int i = 0; i < alarmDays.length; i++) {
			if (alarmDays[i]) {
				layout.addView(createDayLabel(days[i]));
			} else {
				layout.addView(createDotView());
			}
		}
	}

	private TextView createDayLabel(String day) {
		TextView textView = new TextView(activity);
		textView.setLayoutParams(new LinearLayout.LayoutParams(Util.dpToPx(activity, 22), LinearLayout.LayoutParams.WRAP_CONTENT));

		textView.setTextAppearance(activity, R.style.AmPmText);
		textView.setShadowLayer(0.7f, 0.7f, 0.7f, 0x80000000);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/zzzi_main.ttf"));
		textView.setText(day);

		return textView;
	}

	private ImageView createDotView() {
		ImageView imageView = new ImageView(activity);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(Util.dpToPx(activity, 22), LinearLayout.LayoutParams.WRAP_CONTENT));

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(R.drawable.main_dayset_dot);

		return imageView;
	}

	private void animateSlideIn(final View view) {
		// The view starts one width to the left and slides to 0 over 700ms. If the view has not
		// been laid out yet its width is 0, so only the rotation is visible.
		final ObjectAnimator oa = ObjectAnimator.ofFloat(view, "translationX", -view.getWidth(), 0).setDuration(700);

		InterpolatorListener l = new InterpolatorListener() {

			@Override
			public void getInterpolation(float progress) {
				// On every frame the rotation is set to 360 times progress with a zero-length
				// animator. Because the overshoot takes progress past 1, the image turns past a
				// full circle before it settles.
				ObjectAnimator oa = ObjectAnimator.ofFloat(view, "rotation", 360 * progress).setDuration(0);
				oa.start();
			}
		};

		oa.setInterpolator(new CutstomInterpolator(l));
		oa.start();

	}

	public interface InterpolatorListener {
		public void getInterpolation(float progress);
	}

	/**
	 * Behaves like OvershootInterpolator but passes each computed value to the listener before
	 * returning it unchanged.
	 */
	public class CutstomInterpolator extends OvershootInterpolator {

		InterpolatorListener listener = null;

		public CutstomInterpolator(InterpolatorListener listener) {
			this.listener = listener;
		}

		@Override
		public float getInterpolation(float input) {
			float progress = super.getInterpolation(input);

			if (listener != null) {
				listener.getInterpolation(progress);
			}
			return progress;
		}
	}

	class AlarmRowHolder {
		RelativeLayout rowLayout;
		ImageView alarmImage;
		CustomTextView hourText;
		CustomTextView minuteText;
		CustomTextView ampmText;
		LinearLayout belowTimeLayout;
		RelativeLayout contentArea;
	}
}
