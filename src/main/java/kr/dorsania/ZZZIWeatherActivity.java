/*
 * Shows the weather for the user's saved address on a lock-screen-capable screen and stores it on
 * a music record. onCreate reads the intent and preferences first; if the music info or address is
 * missing it finishes before any view or request exists. Otherwise WeatherTask asks the server for
 * weather using the address and locale. A usable code goes to showWeather, which picks icon and
 * background, formats temperature and place, saves them with updateMusic and fades the panel in.
 * Any failure leads back to alarm settings. The close and back actions also lead back to alarm
 * settings, with the current alarm.
 */
package kr.dorsania;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedHashMap;

import kr.dorsania.common.NavigationUtil;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseActivity;
import kr.dorsania.http.OkHttpManager;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.AlarmObject;
import kr.dorsania.model.MusicInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ZZZIWeatherActivity extends BaseActivity {

	private Context context = null;
	
	private AlarmInfo alarmInfo = null;
	
	private long musicId = -1;
	
	private JSONObject weatherJson = null;
	private JSONObject forecastJson = null;

	private TextView addressTempView = null;
	private TextView weatherTempView = null;
	
	private RelativeLayout allWeatherLayout = null;
	private ImageView weatherBgView = null;
	private ImageView weatherIconView = null;
	private TextView dateView = null;
	private TextView dayOfWeekView = null;
	private TextView curDegreeView = null;
	private TextView maxDegreeView = null;
	private TextView minDegreeView = null;
	private TextView weatherTextView = null;
	private TextView placeView1 = null;
	private TextView placeView2 = null;

	private RelativeLayout loadingLayout = null;
	
	/**
	 * Not reassigned anywhere in this class, so updateMusic always receives these coordinates.
	 */
	private double latitude = 37.5627489;
	private double longitude = 126.9663293;
	
	private ImageView closeButton = null;

	/**
	 * These four fields are filled by WeatherTask.onPostExecute from the response before
	 * showWeather reads them.
	 */
	private int weatherCode = 0;
	private String weatherText = null;
	private String temperature = null;
	private String place1 = null;
	private String place2 = null;
	
	private Calendar calendar = null;
	
	private String address = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		setContentView(R.layout.zzzi_weather);
		
		loadIntentData();
		// loadIntentData may call finish(); stopping here keeps initViews and the request from
		// running on a closing screen.
		if (isFinishing()) return;
		
		initViews();
		
		(new WeatherTask()).execute();

		// Keep-screen-on is cleared after 5000 ms, so the display stays lit only briefly after the
		// screen opens.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}, 5000);
	}
	
	private void loadIntentData() {
		context = this;
		
		alarmInfo = getIntent().getExtras().getParcelable("intent.extra.alarm");
		// The alarm is re-read from the content resolver by id, so the screen uses the stored
		// record rather than the copy in the extras.
		alarmInfo = ZZZIAlarmUtil.getAlarm(context.getContentResolver(), alarmInfo.id);
		
		MusicInfo musicInfo = getIntent().getParcelableExtra("musicInfo");
		
		if (musicInfo != null) {
			this.musicId = musicInfo._id;
		} else {
			// onCreate stops after loading once the screen is finishing, so no views are built and
			// no weather task starts.
			finish();
		}
		
		// address 필수 데이터
		address = PreferenceUtil.getInstance().getString(context, "location_address", "");
		// finish() does not return, so the calendar below is still set even when finishing.
		if (Util.isNull(address)) {
			finish();
		} else {
			// Only the first two comma-separated parts are used; "A,B,C" gives place1 A and place2
			// B.
			String[] addressArr = address.split(",");
			if (addressArr.length == 1) {
				place1 = addressArr[0];
			} else if (addressArr.length > 1) {
				place1 = addressArr[0];
				place2 = addressArr[1];
			}
		}
		
		calendar = Calendar.getInstance();
	}

	private void initViews() {
		
		ImageView alarmObjectView = (ImageView)findViewById(R.id.img_rotate);
		// Image type 2 shows the cropped object image.
		AlarmObject.setAlarmObjectView(2, alarmInfo, alarmObjectView, findViewById(R.id.img_shadow), findViewById(R.id.layout_bg));

		addressTempView = (TextView)findViewById(R.id.text_address_tmp);
		weatherTempView = (TextView)findViewById(R.id.text_weather_tmp);
		
		allWeatherLayout = (RelativeLayout)findViewById(R.id.layout_all_weather);
		weatherBgView = (ImageView)findViewById(R.id.img_weather_bg);
		weatherIconView = (ImageView)findViewById(R.id.img_weather);
		dateView = (TextView)findViewById(R.id.text_date);
		dayOfWeekView = (TextView)findViewById(R.id.text_dayofweek);
		curDegreeView = (TextView)findViewById(R.id.text_cur_degree);
		maxDegreeView = (TextView)findViewById(R.id.text_max_degree);
		minDegreeView = (TextView)findViewById(R.id.text_min_degree);
		weatherTextView = (TextView)findViewById(R.id.text_weather);
		placeView1 = (TextView)findViewById(R.id.text_place_1);
		placeView2 = (TextView)findViewById(R.id.text_place_2);
		
		closeButton = (ImageView) findViewById(R.id.img_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationUtil.gotoAlarmSetting(context, alarmInfo);
				ZZZIWeatherActivity.this.finish();
			}
		});
		
		// Calendar.MONTH is zero-based, so March (2) is shown as "3".
		dateView.setText(getString(R.string.monthday, String.valueOf(calendar.get(Calendar.MONTH) + 1), String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));
		dayOfWeekView.setText(getDayOfWeek());
		
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_progress_loading);
	}
	
	/**
	 * Maps a weather code to an icon and background; cases that set only the icon keep the
	 * whe_bg_06 background, e.g. code 5.
	 */
	private void showWeather(int code) {
		// 날씨
		int icon = R.drawable.whe_icon_32;
		int bg = R.drawable.whe_bg_06;
		switch (code) {
		case 0:
			icon = R.drawable.whe_icon_00;
			bg = R.drawable.whe_bg_07;
			break;
		case 1:
			icon = R.drawable.whe_icon_01;
			bg = R.drawable.whe_bg_07;
			break;
		case 2:
			icon = R.drawable.whe_icon_02;
			bg = R.drawable.whe_bg_07;
			break;
		case 3:
			icon = R.drawable.whe_icon_03;
			bg = R.drawable.whe_bg_07;
			break;
		case 4:
			icon = R.drawable.whe_icon_04;
			bg = R.drawable.whe_bg_07;
			break;
		case 5:
			icon = R.drawable.whe_icon_05;
			break;
		case 6:
			icon = R.drawable.whe_icon_06;
			break;
		case 7:
			icon = R.drawable.whe_icon_07;
			break;
		case 8:
			icon = R.drawable.whe_icon_08;
			break;
		case 9:
			icon = R.drawable.whe_icon_09;
			bg = R.drawable.whe_bg_05;
			break;
		case 10:
			icon = R.drawable.whe_icon_10;
			bg = R.drawable.whe_bg_04;
			break;
		case 11:
			icon = R.drawable.whe_icon_11;
			bg = R.drawable.whe_bg_05;
			break;
		case 12:
			icon = R.drawable.whe_icon_12;
			bg = R.drawable.whe_bg_04;
			break;
		case 13:
			icon = R.drawable.whe_icon_13;
			break;
		case 14:
			icon = R.drawable.whe_icon_14;
			break;
		case 15:
			icon = R.drawable.whe_icon_15;
			break;
		case 16:
			icon = R.drawable.whe_icon_16;
			break;
		case 17:
			icon = R.drawable.whe_icon_17;
			break;
		case 18:
			icon = R.drawable.whe_icon_18;
			break;
		case 19:
			icon = R.drawable.whe_icon_19;
			bg = R.drawable.whe_bg_02;
			break;
		case 20:
			icon = R.drawable.whe_icon_20;
			bg = R.drawable.whe_bg_02;
			break;
		case 21:
			icon = R.drawable.whe_icon_21;
			bg = R.drawable.whe_bg_02;
			break;
		case 22:
			icon = R.drawable.whe_icon_22;
			bg = R.drawable.whe_bg_02;
			break;
		case 23:
			icon = R.drawable.whe_icon_23;
			bg = R.drawable.whe_bg_03;
			break;
		case 24:
			icon = R.drawable.whe_icon_24;
			bg = R.drawable.whe_bg_03;
			break;
		case 25:
			icon = R.drawable.whe_icon_25;
			bg = R.drawable.whe_bg_03;
			break;
		case 26:
			icon = R.drawable.whe_icon_26;
			bg = R.drawable.whe_bg_02;
			break;
		case 27:
			icon = R.drawable.whe_icon_27;
			bg = R.drawable.whe_bg_03;
			break;
		case 28:
			icon = R.drawable.whe_icon_28;
			bg = R.drawable.whe_bg_03;
			break;
		case 29:
			icon = R.drawable.whe_icon_29;
			bg = R.drawable.whe_bg_03;
			break;
		case 30:
			icon = R.drawable.whe_icon_30;
			bg = R.drawable.whe_bg_03;
			break;
		case 31:
			icon = R.drawable.whe_icon_31;
			bg = R.drawable.whe_bg_01;
			break;
		case 33:
			icon = R.drawable.whe_icon_33;
			bg = R.drawable.whe_bg_01;
			break;
		case 34:
			icon = R.drawable.whe_icon_34;
			bg = R.drawable.whe_bg_01;
			break;
		case 35:
			icon = R.drawable.whe_icon_35;
			break;
		case 36:
			icon = R.drawable.whe_icon_36;
			bg = R.drawable.whe_bg_01;
			break;
		case 37:
			icon = R.drawable.whe_icon_37;
			bg = R.drawable.whe_bg_07;
			break;
		case 38:
			icon = R.drawable.whe_icon_38;
			bg = R.drawable.whe_bg_07;
			break;
		case 39:
			icon = R.drawable.whe_icon_39;
			bg = R.drawable.whe_bg_07;
			break;
		case 40:
			icon = R.drawable.whe_icon_40;
			bg = R.drawable.whe_bg_04;
			break;
		case 41:
			icon = R.drawable.whe_icon_41;
			break;
		case 42:
			icon = R.drawable.whe_icon_42;
			bg = R.drawable.whe_bg_04;
			break;
		case 43:
			icon = R.drawable.whe_icon_43;
			break;
		case 44:
			icon = R.drawable.whe_icon_44;
			bg = R.drawable.whe_bg_02;
			break;
		case 45:
			icon = R.drawable.whe_icon_45;
			bg = R.drawable.whe_bg_07;
			break;
		case 46:
			icon = R.drawable.whe_icon_46;
			break;
		case 47:
			icon = R.drawable.whe_icon_47;
			bg = R.drawable.whe_bg_07;
			break;
		// Codes without a case, including 32, keep icon whe_icon_32 and get background whe_bg_01.
		default:
			bg = R.drawable.whe_bg_01;
			break;
		}
		
		weatherBgView.setImageResource(bg);
		weatherIconView.setImageResource(icon);
		
		String degree = "";

		if(Util.isNotNull(weatherText)) {
			weatherTextView.setText(weatherText);
		}

		if(Util.isNotNull(temperature)) {
			if (PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_fahrenheight", false)) {
				// Fahrenheit mode needs the "low~high" form; e.g. "3~10" converts each side
				// through Util.celsiusToFahrenheit.
				String[] tempArr = temperature.split("~");
				// Any other shape returns here, skipping the place text, the database write and
				// the fade-in.
				if (tempArr.length != 2) {
					return;
				}
				
				// Integer.parseInt throws on non-integer parts, which propagates to the caller.
				int cels1 = Integer.parseInt(tempArr[0]);
				int cels2 = Integer.parseInt(tempArr[1]);
				degree = Util.celsiusToFahrenheit(cels1) + "~" + Util.celsiusToFahrenheit(cels2);
			} else {
				degree = temperature;
			}
			curDegreeView.setText(context.getString(R.string.degree, degree));
		}
		// For Korean the places keep address order; other locales show them reversed.
		if ("ko".equalsIgnoreCase(Util.getLocaleLanguage(context))) {
			// 1,2 둘다 있는 경우, 둘이 같은 값인지 체크해서 같으면 한 텍스트뷰에만 값을 넣는다.
			if (place1.equals(place2)) {
				placeView1.setText(place1);
			} else {
				placeView1.setText(place1);
				placeView2.setText(place2);
			}
		} else {
			// Example: address "Seoul,Mapo" in a non-Korean locale puts Mapo in placeView1 and
			// Seoul in placeView2.
			if (Util.isNotNull(place1) && Util.isNotNull(place2)) {
				if (place1.equals(place2)) {
					placeView1.setText(place1);
				} else {
					// 역순으로 표기
					placeView2.setText(place1);
					placeView1.setText(place2);
				}
			} else if(Util.isNotNull(place1)) {
				placeView1.setText(place1);
			} else if(Util.isNotNull(place2)) {
				placeView1.setText(place2);
			}
		}

		// Builds the stored place from what the views show, so it follows the display order, e.g.
		// "Mapo Seoul".
		String placeText = "";
		if (Util.isNotNull(placeView1.getText().toString())) {
			placeText = placeView1.getText().toString();
		}
		if (Util.isNotNull(placeView2.getText().toString())) {
			placeText += " " + placeView2.getText().toString();
		}
		
		ZZZILog.e(TAG, "_id : " + musicId + ", code : " + code + ", text : " + weatherText + ", degree : " + degree + ", place : " + placeText);
		MusicDBAdapter dbAdapter = new MusicDBAdapter(context);
		dbAdapter.open();
		// Stores the raw temperature string, not the Fahrenheit text, together with the code,
		// text, coordinates and place.
		dbAdapter.updateMusic(musicId, weatherCode, weatherText, String.valueOf(temperature), latitude, longitude, placeText);
		dbAdapter.close();
		
		allWeatherLayout.setVisibility(View.VISIBLE);
		// The panel is made visible and faded from alpha 0 to 1 over 1000 ms.
		ObjectAnimator weatherFadeAnim = ObjectAnimator.ofFloat(allWeatherLayout, "alpha", 0f, 1f);
		weatherFadeAnim.setDuration(1000);
		weatherFadeAnim.start();
	}

	private String getDayOfWeek() {
		String[] dayOfWeekArr = getResources().getStringArray(R.array.dayofweek);
		// DAY_OF_WEEK runs 1 for Sunday to 7, so the array needs seven entries starting with
		// Sunday; Wednesday (4) reads index 3.
		return dayOfWeekArr[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}


	/**
	 * Fetches weather off the UI thread, showing the loading layout while it runs.
	 */
	class WeatherTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			loadingLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String url = context.getString(R.string.HOST_DOMAIN) + context.getString(R.string.GET_WEATHER);
				
				LinkedHashMap<String, String> requestParams = new LinkedHashMap<String, String>();
				// The request sends the saved address plus the device language and country.
				requestParams.put("address", address);
				requestParams.put("ln", Util.getLocaleLanguage(context));
				requestParams.put("lc", Util.getLocaleCountry(context));
				String json = OkHttpManager.getInstance().run(url, requestParams);
				
				// A null or empty body, a JSON parse error or any thrown exception all end in a
				// null result.
				if (json != null && !json.isEmpty()) {
					try {
						return new JSONObject(json);
					} catch (JSONException e) {
						ZZZILog.e("ZZZIWeatherActivity", e);
					}
				} else {
					return null;
				}
				
			} catch (Exception e) {
				ZZZILog.e("ZZZIWeatherActivity", e);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			ZZZILog.i("ZZZIWeatherActivity", "onPostExecute");

			loadingLayout.setVisibility(View.GONE);
			// A null result, a missing or negative code, or an exception while showing, all go to
			// alarm settings without an alarm and close.
			if (result != null) {
				try {
					// optInt falls back to -1 when code is absent or not numeric, which selects
					// the failure branch.
					weatherCode = result.optInt("code", -1);
					weatherText = result.optString("text");
					temperature = result.optString("temp");
					if (weatherCode >= 0) {
						showWeather(weatherCode);
					} else {
						NavigationUtil.gotoAlarmSetting(context, null);
						ZZZIWeatherActivity.this.finish();
					}
				} catch (Exception e) {
					ZZZILog.e("ZZZIWeatherActivity", e);
					NavigationUtil.gotoAlarmSetting(context, null);
					ZZZIWeatherActivity.this.finish();
				}
			} else {
				NavigationUtil.gotoAlarmSetting(context, null);
				ZZZIWeatherActivity.this.finish();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			ZZZILog.i("ZZZIWeatherActivity", "onCancelled task canceled!!!!!!!");
		}
	}

	@Override
	public void onBackPressed() {
		NavigationUtil.gotoAlarmSetting(context, alarmInfo);
		finish();
	}
	
}
