/*
 * Shows a dialog where the user toggles the alarm's days of the week, then saves the alarm. Index
 * 0 to 6 means Monday to Sunday in dayViews, checkedDays and daysOfWeek alike, and setDay keeps
 * all three in step. A selected day shows its label from the view's tag, an unselected one a dot
 * image. Confirm saves on a background thread, then on the UI thread shows a toast of the chosen
 * days, calls the listener and closes the dialog.
 */
package kr.dorsania;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kr.dorsania.common.CommonToast;
import kr.dorsania.common.Util;
import kr.dorsania.model.AlarmInfo;

public class WeekSelector extends Dialog implements
		View.OnClickListener{
	
	private Context context;
	private WeekSelectCompleteListener listener;
	
	private Typeface typeface;
	
	private ZZZIAlarmSettingFragment fragment;
	
	private TextView mondayView;
	private TextView tuesdayView;
	private TextView wednesdayView;
	private TextView thursdayView;
	private TextView fridayView;
	private TextView saturdayView;
	private TextView sundayView;
	private TextView confirmView;
	
	private AlarmInfo alarm;
	private AlarmInfo.DaysOfWeek daysOfWeek;
	private boolean[] checkedDays;
	
	private TextView[] dayViews;
	
	public WeekSelector(ZZZIAlarmSettingFragment fragment, AlarmInfo alarm) {
		
		super(fragment.getActivity(),R.style.TransparentDialog);
		
		this.alarm = alarm;
		this.fragment = fragment;
		this.context = fragment.getActivity();
		// The font is loaded from assets once per dialog and applied to every day view.
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/zzzi_main.ttf");
		
		initViews();
	}

	private void initViews() {
		
		setContentView(R.layout.week_select_dialog);
		
		// daysOfWeek is the alarm's own object, so each toggle changes the alarm in memory at once
		// and confirm persists it; checkedDays mirrors it for display and the toast.
		daysOfWeek = alarm.daysOfWeek;
		checkedDays = daysOfWeek.getBooleanArray();
		
		mondayView = (TextView)findViewById(R.id.week_monday);
		// The tag holds the day's label, put back as text whenever the day is selected.
		mondayView.setTag(context.getString(R.string.setting_mon));
		mondayView.setOnClickListener(this);
		
		tuesdayView = (TextView)findViewById(R.id.week_tuesday);
		tuesdayView.setTag(context.getString(R.string.setting_tue));
		tuesdayView.setOnClickListener(this);
		
		wednesdayView = (TextView)findViewById(R.id.week_wednesday);
		wednesdayView.setTag(context.getString(R.string.setting_wed));
		wednesdayView.setOnClickListener(this);
		
		thursdayView = (TextView)findViewById(R.id.week_thursday);
		thursdayView.setTag(context.getString(R.string.setting_thu));
		thursdayView.setOnClickListener(this);
		
		fridayView = (TextView)findViewById(R.id.week_friday);
		fridayView.setTag(context.getString(R.string.setting_fri));
		fridayView.setOnClickListener(this);
		
		saturdayView = (TextView)findViewById(R.id.week_saterday);
		saturdayView.setTag(context.getString(R.string.setting_sat));
		saturdayView.setOnClickListener(this);
		
		sundayView = (TextView)findViewById(R.id.week_sunday);
		sundayView.setTag(context.getString(R.string.setting_sun));
		sundayView.setOnClickListener(this);
		
		confirmView = (TextView)findViewById(R.id.week_confirm);
		confirmView.setOnClickListener(this);

		dayViews = new TextView[] { mondayView, tuesdayView, wednesdayView,
				thursdayView, fridayView, saturdayView, sundayView };
		
		// updateDayView's flag means show the dot, hence the negation: a selected day shows its
		// label.
		for(int i=0;i<=6;i++)
			updateDayView(dayViews[i], !checkedDays[i]);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.week_confirm:
			
			alarm.daysOfWeek = daysOfWeek;
			
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					
					// saveAlarm runs off the UI thread; the toast, listener call and dismiss wait
					// in onPostExecute until it finishes.
					ZZZIAlarmUtil.saveAlarm(context, alarm);
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					StringBuilder sb = new StringBuilder();
					// Selected days show their label, so getText returns it here; with Monday and
					// Wednesday selected the builder holds both labels, each followed by a comma,
					// and the last comma is cut below.
					for(int i=0;i<=6;i++)
					{
						if(checkedDays[i])
							sb.append(dayViews[i].getText()+",");
					}
					
					String selectedStr = sb.toString();
					// With no day selected the builder is empty and the once-only message is shown
					// instead of a list.
					if(Util.isNull(selectedStr))
						CommonToast.show(context, R.string.toast_once_week, Toast.LENGTH_LONG);
					else
					{
						selectedStr = selectedStr.substring(0,selectedStr.length()-1);
						CommonToast.show(context, context.getString(R.string.toast_selected_week,selectedStr),Toast.LENGTH_LONG);
					}
					
					if(listener!=null)
						listener.onWeekSelected(alarm);
					
					dismiss();
				}
				
			}.execute();

			break;
		case R.id.week_monday:
			// Each case passes the day's current state and setDay flips it.
			setDay(0,checkedDays[0]);
			break;
		case R.id.week_tuesday:
			setDay(1,checkedDays[1]);
			break;
		case R.id.week_wednesday:	
			setDay(2,checkedDays[2]);
			break;
		case R.id.week_thursday:
			setDay(3,checkedDays[3]);
			break;
		case R.id.week_friday:
			setDay(4,checkedDays[4]);
			break;
		case R.id.week_saterday:
			setDay(5,checkedDays[5]);
			break;
		case R.id.week_sunday:
			setDay(6,checkedDays[6]);
			break;
		}
		
	}
	
	/**
	 * Stores the flipped state in both daysOfWeek and checkedDays, then redraws with the old
	 * state, which as the show-dot flag draws the dot for a day just cleared and the label for a
	 * day just set.
	 */
	private void setDay(int position,boolean checked)
	{
		daysOfWeek.set(position, !checked);
		checkedDays[position] = !checked;
		updateDayView(dayViews[position],checked);
	}
	
	private void updateDayView(TextView dayView,boolean checked)
	{
		if(checked)
		{
			// Html.fromHtml asks DotImageGetter for the "icon" source, so the text becomes the dot
			// drawable alone.
			dayView.setText(Html.fromHtml("<img src=\"icon\" />", new DotImageGetter(), null));
			dayView.setTypeface(typeface);
		}
		else
		{
			dayView.setText(dayView.getTag().toString());
			dayView.setTypeface(typeface);
		}
	}
	
	class DotImageGetter implements Html.ImageGetter {

		private DotImageGetter() {
		}

		@Override
		public Drawable getDrawable(String source) {
			int id = 0;
			if (source.equals("icon")) {
				id = R.drawable.main_dayset_dot_setting;
			}
			Drawable d = context.getResources().getDrawable(id);
			// Images in spanned text need bounds to draw; the intrinsic size keeps the drawable at
			// its natural size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}

	}
	
	public void setWeekSelectCompleteListener(WeekSelectCompleteListener listener){
		this.listener = listener;
	}
	
	/**
	 * Called after the save with the alarm whose days were changed.
	 */
	interface WeekSelectCompleteListener{
		public void onWeekSelected(AlarmInfo info);
	}

}
