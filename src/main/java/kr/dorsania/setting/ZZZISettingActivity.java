/*
 * Runs the app's settings screen, which keeps six on/off preferences, an alarm volume, a weather
 * location and the ad-free purchase. loadSettings snapshots the six preferences into settingFlags,
 * and bindViews shows them in checkboxes. Tapping a row flips the flag and calls setChecked, and
 * onCheckedChanged then writes the preference. The volume bar plays a ringtone sample on the
 * stream chosen by the alarm type preference. Billing calls go through billingService, which is
 * bound in onResume and unbound in onPause, and purchase results return to onActivityResult under
 * request code 1001.
 */
package kr.dorsania.setting;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.ArrayList;
import java.util.List;

import kr.dorsania.MusicDBAdapter;
import kr.dorsania.MusicSelector;
import kr.dorsania.R;
import kr.dorsania.ZZZIAlarmUtil;
import kr.dorsania.ZZZIApplication;
import kr.dorsania.common.CommonToast;
import kr.dorsania.common.NavigationUtil;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseAppCompatActivity;
import kr.dorsania.inapp.IabHelper;
import kr.dorsania.inapp.IabResult;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.MusicInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ZZZISettingActivity extends BaseAppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Request code for the map screen; onActivityResult shows the "address" extra from its result.
	 */
	public static final int REQ_REQUEST_FIND_LAT_LNG = 1002;
	/**
	 * Request code for the app permission settings screen; when that screen returns, location
	 * permission is asked for again.
	 */
	public static final int REQ_CODE_SETTING = 1003;
	public static final String SPLITER_EXCEPTED_FOLDER_LIST = "brbzzzi";
	private Context					context			= null;

	private CheckBox				alwaysExternalCheck	= null;
	private CheckBox				degreeFCheck		= null;
	private CheckBox				mp3OnlyCheck		= null;
	private CheckBox				musicLoopCheck			= null;
	private CheckBox				noVibrationCheck	= null;
	private CheckBox				hideAlarmIconCheck		= null;
	private RelativeLayout			deleteLogsLayout	= null;
	private RelativeLayout			selectFolderLayout	= null;
	private RelativeLayout			supportDeveloperLayout	= null;

	private TextView				latLongText			= null;
	private Button					clearLatLongButton	= null;
	/**
	 * Index 0 alarm type, 1 fahrenheight, 2 mp3 only, 3 music loop, 4 vibrator, 5 alarm icon.
	 * loadSettings, bindViews, onClick and onCheckedChanged all rely on these positions, so the
	 * order must stay the same in each.
	 */
	private boolean[]				settingFlags;
	private SeekBar					volumeSeekBar		= null;
	private AudioManager			audioManager;
	private MediaPlayer				mediaPlayer;
	/**
	 * Set only when the delete task reports success; it decides whether leaving the screen returns
	 * RESULT_OK.
	 */
	private boolean					logsDeleted			= false;
	/**
	 * Read from the hide-ads preference in bindViews. It chooses between querying owned purchases
	 * and starting a new purchase.
	 */
	private boolean					adFree				= false;
	/**
	 * The stream that the volume bar sets and the sample plays on; setupVolumeControl picks it
	 * from the alarm type preference.
	 */
	private int						streamType			= AudioManager.STREAM_MUSIC;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zzzi_settings);
		// loadSettings must run first: it sets context and fills settingFlags, and bindViews reads
		// both.
		loadSettings();
		bindViews();
		initInApp("YOUR_BASE64_ENCODED_PUBLIC_KEY", true);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The bind is asynchronous, so billingService stays null until onServiceConnected runs.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (billingConnection != null) {
			unbindService(billingConnection);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the sample player built by the most recent setupVolumeControl call.
		if (mediaPlayer != null) mediaPlayer.release();
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code that startBuyFlow passes to startIntentSenderForResult.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				// Successfully purchased the item.
				try {
					JSONObject purchase = new JSONObject(purchaseData);
					String productId = purchase.getString("productId");
					ZZZILog.e("ZZZIMainFragmentActivity", "You have bought the " + productId + ". Excellent choice, adventurer!");
					// Only the ad-free product shows this dialog. Confirming it stores the
					// hide-ads flag and moves to the alarm setting screen.
					if("zzzi_item_adfree".equals(productId)) {
						final AlertDialog.Builder indDialog = new AlertDialog.Builder(context);
						indDialog.setTitle(R.string.app_name);
						indDialog.setMessage(R.string.alert_msg_already_support_developer);
						indDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								PreferenceUtil.getInstance().putBoolean(context, "zzzi_inapp_hide_ads", true);
								NavigationUtil.gotoAlarmSetting(context);
							}
						});
						indDialog.show();
					}
				} catch (JSONException e) {
					ZZZILog.e("ZZZIMainFragmentActivity", "Failed to parse purchase data.");
					e.printStackTrace();
				}
			}
		} else if (requestCode == REQ_REQUEST_FIND_LAT_LNG) {
			if (resultCode == RESULT_OK) {
				latLongText.setText(data.getStringExtra("address"));
				clearLatLongButton.setVisibility(View.VISIBLE);
			}
		}
		else if (requestCode == REQ_CODE_SETTING) {
			AndPermission
				.with(this)
				.runtime()
				.permission(Permission.Group.LOCATION)
				.onGranted(new Action<List<String>>() {
					@Override public void onAction(List<String> data) {
						openMapOnGranted(data);
					}
					public void openMapOnGranted(List<String> permissions) {
						NavigationUtil.gotoMap(context, REQ_REQUEST_FIND_LAT_LNG);
					}
				})
				.start();
		}
	}

	/**
	 * Besides reading preferences, this sets context and installs the toolbar with an up arrow.
	 * Each of the six flags defaults to false when it has never been saved.
	 */
	private void loadSettings() {
		context = this;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.menu_setting);
		settingFlags = new boolean[] {
			PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_alarm_type", false),
			PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_fahrenheight", false),
			PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_mp3_only_mode", false),
			PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_music_loop", false),
			PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_vibrator", false),
			PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_alarm_icon", false)
		};
	}

	private void bindViews() {
		deleteLogsLayout = (RelativeLayout) findViewById(R.id.setting_delete_all_logs);
		selectFolderLayout = (RelativeLayout) findViewById(R.id.setting_select_folder);
		supportDeveloperLayout = (RelativeLayout) findViewById(R.id.setting_support_developer);
		volumeSeekBar = (SeekBar) findViewById(R.id.setting_volume_seekbar);
		alwaysExternalCheck = (CheckBox) findViewById(R.id.check_always_external);
		degreeFCheck = (CheckBox) findViewById(R.id.check_degree_f);
		mp3OnlyCheck = (CheckBox) findViewById(R.id.check_mp3_only);
		musicLoopCheck = (CheckBox) findViewById(R.id.check_music_loop);
		noVibrationCheck = (CheckBox) findViewById(R.id.check_no_vibration);
		hideAlarmIconCheck = (CheckBox) findViewById(R.id.check_hide_alarm_icon);
		latLongText = (TextView) findViewById(R.id.text_lat_long_sub);
		clearLatLongButton = (Button) findViewById(R.id.btn_clear_lat_long);

		deleteLogsLayout.setOnClickListener(this);
		selectFolderLayout.setOnClickListener(this);
		alwaysExternalCheck.setOnCheckedChangeListener(this);
		degreeFCheck.setOnCheckedChangeListener(this);
		mp3OnlyCheck.setOnCheckedChangeListener(this);
		musicLoopCheck.setOnCheckedChangeListener(this);
		noVibrationCheck.setOnCheckedChangeListener(this);
		hideAlarmIconCheck.setOnCheckedChangeListener(this);


		// The listeners are already attached, and setChecked only notifies on an actual change. So
		// each box whose saved flag is true fires onCheckedChanged here and writes the same value
		// back. The alarm type box also rebuilds the volume control, and the icon box may update
		// the status bar icon.
		alwaysExternalCheck.setChecked(settingFlags[0]);
		degreeFCheck.setChecked(settingFlags[1]);
		mp3OnlyCheck.setChecked(settingFlags[2]);
		musicLoopCheck.setChecked(settingFlags[3]);
		noVibrationCheck.setChecked(settingFlags[4]);
		hideAlarmIconCheck.setChecked(settingFlags[5]);


		// A tap on a whole row goes to onClick, which flips the flag and calls setChecked. The
		// checkbox listener then saves it.
		findViewById(R.id.setting_always_external).setOnClickListener(this);
		findViewById(R.id.setting_degree_f).setOnClickListener(this);
		findViewById(R.id.setting_mp3_only).setOnClickListener(this);
		findViewById(R.id.setting_music_loop).setOnClickListener(this);
		findViewById(R.id.setting_no_vibration).setOnClickListener(this);
		findViewById(R.id.setting_hide_alarm_icon).setOnClickListener(this);

		// The location row is clickable only after the user agreed to weather location. Otherwise
		// the row and its divider are hidden.
		if(PreferenceUtil.getInstance().getBoolean(context, "agree_weather_location", false)) {
			findViewById(R.id.setting_lat_long).setOnClickListener(this);
		}
		else {
			findViewById(R.id.setting_lat_long).setVisibility(View.GONE);
			findViewById(R.id.div_setting_lat_long).setVisibility(View.GONE);
		}
		clearLatLongButton.setOnClickListener(this);
		adFree = PreferenceUtil.getInstance().getBoolean(context, "zzzi_inapp_hide_ads", false);
		if(adFree) {
			((TextView)findViewById(R.id.title_sub_setting_support_developer)).setText(R.string.menu_setting_support_developer_sub_thankyou);
		}
		supportDeveloperLayout.setOnClickListener(this);
		// When Util.isNull reports a saved address, the address is shown with the clear button.
		// Otherwise the button is hidden and the row keeps its layout text.
		String location_name = PreferenceUtil.getInstance().getString(context, "location_address", "");
		if(!Util.isNull(location_name)) {
			latLongText.setText(location_name);
			clearLatLongButton.setVisibility(View.VISIBLE);
		}
		else {
			clearLatLongButton.setVisibility(View.GONE);
		}
		setupVolumeControl();
	}

	/**
	 * Builds a new sample player on each call. The bar ranges from 0 to the stream's maximum, and
	 * its position is restored from the saved volume, which defaults to that maximum.
	 */
	private void setupVolumeControl() {
		try {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_alarm_type", false)) {
				streamType = AudioManager.STREAM_ALARM;
			}
			else {
				streamType = AudioManager.STREAM_MUSIC;
			}
			MusicInfo music = MusicSelector.getZzziRingtone(context);
			// This method runs again whenever the alarm type changes, so the previous player is
			// released before a new one replaces it.
			if (mediaPlayer != null) mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(context, music.url);
			mediaPlayer.setAudioStreamType(streamType);
			mediaPlayer.setLooping(false);
			// Preparation is asynchronous, so this returns before the sample is loaded.
			mediaPlayer.prepareAsync();

			final int maxVolume = audioManager.getStreamMaxVolume(streamType);
			int saved_max_volume = PreferenceUtil.getInstance().getInt(context, "zzzi_setting_max_volume", maxVolume);
			volumeSeekBar.setMax(maxVolume);
			// On the first call no listener is attached yet, so restoring the position neither
			// saves nor plays anything.
			volumeSeekBar.setProgress(saved_max_volume);
			volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Values below 2 are pushed up to 2 with a toast. The nested setProgress(2)
					// calls this method again, and that call takes the else branch. Example: a
					// drag to 0 ends with 2 saved, applied and played.
					if (progress < 2) {
						volumeSeekBar.setProgress(2);
						CommonToast.show(context, R.string.toast_min_volume);
					}
					else {
						PreferenceUtil.getInstance().putInt(context, "zzzi_setting_max_volume", progress);
						// Flag 0 changes the volume without showing the system volume UI or
						// playing its sound.
						audioManager.setStreamVolume(streamType, progress, 0);
						// The sample restarts from the beginning at each step, so each change is
						// heard at the new level.
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.seekTo(0);
						}
						mediaPlayer.start();
					}
				}
			});

		}
		catch (Exception e) {
			ZZZILog.e(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow ends the screen with the same result rule as onBackPressed.
		case android.R.id.home:
			if (this.logsDeleted) {
				setResult(RESULT_OK);
			}
			else {
				setResult(RESULT_CANCELED);
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// Removes both stored location keys, hides the clear button and restores the hint text.
		case R.id.btn_clear_lat_long:
			PreferenceUtil.getInstance().remove(context, "location_lat_long");
			PreferenceUtil.getInstance().remove(context, "location_address");
			CommonToast.show(context, R.string.clear_lat_long_complete);
			clearLatLongButton.setVisibility(View.GONE);
			latLongText.setText(R.string.menu_setting_lat_long_sub);
			break;

		case R.id.setting_support_developer:
			// Users who are already ad-free query their owned purchases; all others start buying
			// the ad-free product.
			if(adFree) {
				queryPurchases();
			}
			else {
				strartInAppPurchase("zzzi_item_adfree");
			}
			break;

		case R.id.setting_lat_long:
			// Asks for the location group. When it is granted, the map opens for a result. When it
			// is denied, a settings dialog appears only if AndPermission reports the denial as
			// permanent.
			AndPermission
				.with(this)
				.runtime()
				.permission(Permission.Group.LOCATION)
				.onGranted(new Action<List<String>>() {
					@Override
					public void onAction(List<String> data) {
						openMapOnGranted(data);
					}
					public void openMapOnGranted(List<String> permissions) {
						NavigationUtil.gotoMap(context, REQ_REQUEST_FIND_LAT_LNG);
					}
				}).onDenied(new Action<List<String>>() {
					@Override
					public void onAction(List<String> data) {
						showSettingIfAlwaysDenied(data);

					}
					public void showSettingIfAlwaysDenied(List<String> permissions) {
						if (AndPermission.hasAlwaysDeniedPermission(ZZZISettingActivity.this, permissions)) {
							showSettingDialog(ZZZISettingActivity.this, permissions);
						}
					}
				})
				.start();
			break;

		case R.id.setting_delete_all_logs:
			confirmDeleteAllLogs();
			break;

		case R.id.setting_select_folder:
			openFolderList();
			break;

		case R.id.setting_always_external:
			// The flag flip makes setChecked change state, so onCheckedChanged saves the
			// preference and rebuilds the volume control. This case then rebuilds it once more.
			settingFlags[0] = !settingFlags[0];
			alwaysExternalCheck.setChecked(settingFlags[0]);
			setupVolumeControl();
			break;

		case R.id.setting_degree_f:
			settingFlags[1] = !settingFlags[1];
			degreeFCheck.setChecked(settingFlags[1]);
			break;

		case R.id.setting_mp3_only:
			settingFlags[2] = !settingFlags[2];
			mp3OnlyCheck.setChecked(settingFlags[2]);
			break;

		case R.id.setting_music_loop:
			settingFlags[3] = !settingFlags[3];
			musicLoopCheck.setChecked(settingFlags[3]);
			break;

		case R.id.setting_no_vibration:
			settingFlags[4] = !settingFlags[4];
			noVibrationCheck.setChecked(settingFlags[4]);
			break;
			
		case R.id.setting_hide_alarm_icon:
			settingFlags[5] = !settingFlags[5];
			hideAlarmIconCheck.setChecked(settingFlags[5]);
			break;
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap. Confirm opens the app settings
	 * screen, and cancel only closes the dialog.
	 */
	public void showSettingDialog(Context context, List<String> permissions) {
		Permission.transformText(context, permissions);
		String message = context.getString(R.string.message_permission_always_failed);
		new AlertDialog.Builder(context)
			.setCancelable(false)
			.setMessage(message)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					openAppSettings();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}

	/**
	 * Opens the system permission settings for this app. The return arrives in onActivityResult
	 * under REQ_CODE_SETTING.
	 */
	private void openAppSettings() {
		AndPermission
			.with(this)
			.runtime()
			.setting()
			.start(REQ_CODE_SETTING);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		ArrayList<AlarmInfo> alarmes;

		switch (compoundButton.getId()) {
		case R.id.check_always_external:
			settingFlags[0] = checked;
			PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_alarm_type", checked);
			// The stream type depends on this preference, so the volume bar and sample player are
			// rebuilt.
			setupVolumeControl();
			break;

		case R.id.check_degree_f:
			settingFlags[1] = checked;
			PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_fahrenheight", checked);
			break;

		case R.id.check_mp3_only:
			settingFlags[2] = checked;
			PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_mp3_only_mode", checked);
			break;

		case R.id.check_music_loop:
			settingFlags[3] = checked;
			PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_music_loop", checked);
			break;

		case R.id.check_no_vibration:
			settingFlags[4] = checked;
			PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_vibrator", checked);
			break;
			
		case R.id.check_hide_alarm_icon:
			settingFlags[5] = checked;
			PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_alarm_icon", checked);
			// The status bar icon changes only when at least one alarm exists and the first one is
			// enabled. The icon is shown when the box is unchecked; for example, checked=true
			// leads to setStatusBarIcon(context, false).
			alarmes = ZZZIAlarmUtil.getAlarms(context);
			if(alarmes != null && alarmes.size() > 0) {
				if(ZZZIAlarmUtil.getAlarms(context).get(0).enabled) {
					ZZZIAlarmUtil.setStatusBarIcon(context, !checked);
				}
			}
			break;
		}
	}

	/**
	 * Confirm logs an analytics event and deletes in an AsyncTask. The confirm dialog is dismissed
	 * only when the task finishes, and logsDeleted is set only on a true result.
	 */
	private void confirmDeleteAllLogs() {
		final AlertDialog.Builder indDialog = new AlertDialog.Builder(context);
		indDialog.setTitle(R.string.app_name);
		indDialog.setMessage(R.string.menu_setting_delete_all_logs_question);
		indDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				ZZZIApplication.sendGAEvent("loglist", "loglist_del_all", "delete all logs");

				AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						// Runs in doInBackground, so the database work stays off the UI thread.
						MusicDBAdapter dbAdapter = new MusicDBAdapter(context);
						dbAdapter.open();
						boolean result = dbAdapter.deleteMusic();
						return result;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						dialog.dismiss();
						if (result) {
							logsDeleted = true;
						}
					}
				};
				deleteTask.execute();
			}
		});

		// A null listener means cancel just closes the dialog.
		indDialog.setNegativeButton(R.string.cancel, null);
		indDialog.show();
	}

	private void openFolderList() {
		Intent intent = new Intent(context, ZZZIFolderListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		if (this.logsDeleted) {
			setResult(RESULT_OK);
		}
		else {
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	/**
	 * Set and cleared by billingConnection; it is null before the first connection and after a
	 * disconnect.
	 */
	IInAppBillingService billingService;
	IabHelper iabHelper;

	ServiceConnection billingConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	/**
	 * Creates the helper with the given key and turns on debug logging when asked. The setup
	 * result is only logged, and a successful setup turns debug logging on again under another
	 * tag.
	 */
	public void initInApp(String publickKey, boolean debugMode) {
		ZZZILog.d("ZZZIMainFragmentActivity", "Creating IAB helper." + debugMode);

		iabHelper = new IabHelper(this, publickKey);

		if (debugMode) {
			iabHelper.enableDebugLogging(true, "IAB");
		}

		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					ZZZILog.d("ZZZIMainFragmentActivity", "In-app Billing setup failed: " + result);
				}
				else {
					ZZZILog.d("ZZZIMainFragmentActivity", "In-app Billing is set up OK");
					iabHelper.enableDebugLogging(true, "ZZZIMainFragmentActivity");
				}
			}
		});

	}

	/**
	 * In the background, asks the service for a buy intent with API version 3, type "inapp" and
	 * the payload from Util.getAppUniqKey. On the UI thread, code 0 launches the buy flow under
	 * request 1001, and 7 is handled as already owned. Any other code shows a toast with the code,
	 * and a null bundle after a RemoteException shows nothing.
	 */
	public void strartInAppPurchase(final String productId) {
		AsyncTask<Void, Void, Bundle> requestPurchaseTask = new AsyncTask<Void, Void, Bundle>() {

			@Override
			protected Bundle doInBackground(Void... params) {
				Bundle getBuyIntentBundle = null;
				try {
					getBuyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, "inapp",
						Util.getAppUniqKey(context));
				} catch (RemoteException e) {
					ZZZILog.e("ZZZIMainFragmentActivity", e);
				}
				return getBuyIntentBundle;
			}

			@Override
			protected void onPostExecute(Bundle result) {
				startBuyFlow(result);
			}

			protected void startBuyFlow(Bundle result) {
				// onPostExecute hands its work to this method, so the super call is made here.
				super.onPostExecute(result);
				if (result != null) {
					int responseCode = result.getInt("RESPONSE_CODE");
					if (responseCode == 0) {
						PendingIntent purchaseIntent = (PendingIntent) result.getParcelable("BUY_INTENT");
						try {
							startIntentSenderForResult(purchaseIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0),
								Integer.valueOf(0), Integer.valueOf(0));
						} catch (IntentSender.SendIntentException e) {
							ZZZILog.e("ZZZIMainFragmentActivity", e);
						}
					}
					// 7: item already owned
					else if (responseCode == 7) {
						CommonToast.show(context, getString(R.string.inapp_already_purchase));
						// An owned item is handled like a finished purchase: the hide-ads flag is
						// stored and the alarm setting screen opens.
						PreferenceUtil.getInstance().putBoolean(context, "zzzi_inapp_hide_ads", true);
						NavigationUtil.gotoAlarmSetting(context);
					}
					else {
						CommonToast.show(context, getString(R.string.inapp_purchase_error) + " : " + responseCode);
					}
				}
			}
		};
		requestPurchaseTask.execute();
	}

	/**
	 * Unlike the AsyncTask-based methods, this makes the getPurchases call on the calling thread.
	 * A RemoteException is only logged.
	 */
	private void queryPurchases() {
		try {
			Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		} catch (RemoteException e) {
			ZZZILog.e(e);
		}
	}

	/**
	 * Fetches owned purchases in the background, then reads the result bundle on the UI thread. A
	 * null bundle or a nonzero response code skips the lists.
	 */
	public void strartInAppRePurchase() {
		AsyncTask<Void, Void, Bundle> getPurchaseTask = new AsyncTask<Void, Void, Bundle>() {

			@Override
			protected Bundle doInBackground(Void... params) {
				Bundle ownedItems = null;
				try {
					ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
				} catch (RemoteException e) {
					ZZZILog.e("ZZZIMainFragmentActivity", e);
				}
				return ownedItems;
			}

			@Override
			protected void onPostExecute(Bundle ownedItems) {
				handlePurchases(ownedItems);
			}

			protected void handlePurchases(Bundle ownedItems) {
				super.onPostExecute(ownedItems);
				if (ownedItems != null) {
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
						ownedItems.getString("INAPP_CONTINUATION_TOKEN");

						// The item, data and signature lists are read by the same index, so entry
						// i in each refers to the same purchase.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);
						}
					}
				}
			}
		};
		getPurchaseTask.execute();
	}

}
