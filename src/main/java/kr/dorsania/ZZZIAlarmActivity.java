/*
 * Shows a full-screen alarm over the lock screen, starts and binds the music service that plays
 * it, and lets the user snooze or dismiss it by rotating a handle. onCreate reads the alarm from
 * the intent, requests audio focus on the chosen stream, then starts and binds the service. The
 * service reports progress through the six broadcast actions, which MusicReceiver turns into view
 * updates such as hiding the loading overlay, loading album art and showing the banner ad. Handle
 * angles map to 15, 10 or 5 minute snoozes, which pause the music, show a snooze dialog and
 * reschedule the alarm; a full turn stops and releases the alarm and runs finishAlarm. finishAlarm
 * leads through a location consent and permission step to either the weather screen or the alarm
 * settings. musicService stays null until the binding connects, so every call into it checks for
 * null first.
 */
package kr.dorsania;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.dorsania.common.CommonToast;
import kr.dorsania.common.NavigationUtil;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.VibratorUtil;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.notification.NotificationUtil;
import kr.dorsania.common.view.BaseActivity;
import kr.dorsania.common.view.CustomTextView;
import kr.dorsania.common.view.DonutImageView;
import kr.dorsania.common.view.ShadowImageView;
import kr.dorsania.common.view.SnoozeImageView;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.AlarmObject;
import kr.dorsania.model.MusicInfo;

import unnamed.ServiceLifecycleHelper;

/**
 * Expects an AlarmInfo under the extra intent.extra.alarm; when launched again with the extra from
 * set to receiver, onNewIntent restarts playback.
 */
public class ZZZIAlarmActivity extends BaseActivity {
    /**
     * Broadcast actions from the music service; registerMusicReceiver registers each one and
     * MusicReceiver handles them. Auto volume carries the new level in the currentVolume int
     * extra, and error and prepared carry a MusicInfo under music_info_extra.
     */
    public static final String ACTION_ALARM_MUSIC_AUTO_VOLUME = "kr.dorsania.music_auto_volume";
    public static final String ACTION_ALARM_MUSIC_COMPLETED = "kr.dorsania.music_completed";
    public static final String ACTION_ALARM_MUSIC_ERROR = "kr.dorsania.music_error";
    public static final String ACTION_ALARM_MUSIC_LOOP_STOP = "kr.dorsania.music_loop_stop";
    public static final String ACTION_ALARM_MUSIC_PREPARED = "kr.dorsania.music_prepared";
    public static final String ACTION_ALARM_MUSIC_SELECTED = "kr.dorsania.music_selected";
    /**
     * Static, so it is shared by every instance of this activity; it records whether the last
     * focus request in initState was granted or failed.
     */
    private static boolean hasAudioFocus;
    private Context context = null;
    private LocationManager locationManager = null;
    private SnoozeImageView snoozeView = null;
    private String defaultTitle = "";
    // // 서비스 관련
    private IZZZIMusic musicService = null;
    // // 음악 관련
    private MusicInfo musicInfo = null;
    // // 바이브 관련
    private VibratorUtil vibratorUtil = null;
    // 다이얼로그
    private ZZZISnoozeDialog snoozeDialog = null;
    // 로딩
    private RelativeLayout loadingLayout = null;
    // // 볼륨 조절
    private ImageButton minusButton = null;
    private ImageButton plusButton = null;
    private TextView volumeText = null;
    /**
     * The level the screen believes the stream is at. The plus and minus buttons step it within 0
     * to maxVolume, snooze resets it, and auto volume broadcasts overwrite it.
     */
    private int currentVolume = MusicPlayer.START_VOLUME;
    // // 백그라운드 변경
    private ImageView backgroundImage = null;
    private ImageView snoozeImage = null;
    // // 스누즈 핸들 변경
    private ImageView handleImage = null;
    // // 스누즈 니들 변경
    private ImageView needleImage;
    // // 알람 shadow 변경
    private ImageView albumShadowImage;
    // // 인텐트 extra
    private AlarmInfo alarmInfo = null;
    // // OFF Guide
    private RelativeLayout guideLayout = null;
    private ImageView shadowImage = null;
    // // 광고
    private AdView adView = null;
    // // 알람 잠금해제 끄기
    private boolean alarmOffDone = false;
    // //볼륨 조절
    private int alarmStreamType = AudioManager.STREAM_MUSIC; // 오디오 스트림 타입
    private AudioManager audioManager = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Placeholder until initState replaces it with the maximum of alarmStreamType, so the plus
     * button's upper bound follows the device.
     */
    private int maxVolume = 10;
    // 시간표시
    private SimpleDateFormat hour12Format = new SimpleDateFormat("hh");
    /**
     * hh gives 01 to 12 and HH gives 00 to 23, and is24HourFormat picks one; for example 13:05
     * shows as 01 with PM, or as 13.
     */
    private SimpleDateFormat hour24Format = new SimpleDateFormat("HH");
    private SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
    private SimpleDateFormat amPmFormat = new SimpleDateFormat("aa");
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where clockUpdater touches views.
     */
    private Handler handler = new Handler();
    private Timer clockTimer;
    /**
     * Refreshes the hour, minute and AM/PM text from the current time; ClockTask posts it once a
     * second.
     */
    private Runnable clockUpdater = new Runnable() {

        public void run() {
            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.SECOND) % 2 == 0) {
                hourText.setText((is24HourFormat ? hour24Format : hour12Format).format(calendar.getTime()));
                minuteText.setText(minuteFormat.format(calendar.getTime()));
            } else {
                hourText.setText((is24HourFormat ?
                        hour24Format : hour12Format).format(calendar.getTime()));
                minuteText.setText(minuteFormat.format(calendar.getTime()));
            }
            amPmText.setText(amPmFormat.format(calendar.getTime()));
        }
    };
    // //곡 정보
    private TextView artistText = null;
    private TextView titleText = null;
    private CustomTextView hourText;
    private CustomTextView minuteText;
    private CustomTextView amPmText;
    private RelativeLayout musicInfoLayout;
    private DonutImageView donutAlbumView = null;
    private ShadowImageView albumArtShadowView = null;
    private Bitmap albumBitmap = null; // 알림용 앨범 아트
    private Bitmap albumListBitmap = null;
    private Animation albumRotateAnimation = null;
    private RotateAnimation needleRotateAnimation = null;
    /**
     * Set after a snooze starts and cleared when the snooze dialog is dismissed. While it is true,
     * audio focus changes are ignored and newly loaded album art does not start rotating.
     */
    private boolean isSnoozed = false;
    /**
     * These four flags record which angle zone the handle is in. Each zone's toast, background and
     * vibration then happen once on entry, not on every move event.
     */
    private boolean isNormalState = false; // normal 상태 flag
    private boolean is15Selected = false;
    private boolean is10Selected = false;
    private boolean is5Selected = false;
    // 음악 재생 관련
    private boolean forceAlbumAnimation = false; //snoozed때문에 오면 애니메이션을 멈추기에 플로그 변수
    // 빌드 세팅을 위한 flag 변수
    boolean debugMode = false;
    // 24시간 변환
    boolean is24HourFormat = false;
    /**
     * musicService is non-null only between onServiceConnected and onServiceDisconnected;
     * startAlarmService makes the binding and onDestroy releases it.
     */
    ServiceConnection musicConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }

        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the binder in the AIDL interface, whose methods can throw RemoteException;
            // every caller in this class catches it.
            musicService = IZZZIMusic.Stub.asInterface(service);
        }
    };
    /**
     * Created on the first onResume and kept until onDestroy unregisters it and sets it back to
     * null.
     */
    private MusicReceiver musicReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZZZILog.i("ZZZIAlarmActivity", "onCreate!!!!!!!!!!!");

        Window win = getWindow();
        // Keeps the display on while the alarm plays. Snooze, completion, loop stop and
        // finishAlarm clear this flag, and a re-delivered alarm intent sets it again.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the screen appear over the lock screen and dismiss the keyguard, and turns the
        // display on when the alarm launches the activity.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        setContentView(R.layout.zzzi_alarm);

        // After recreation, the previously chosen track is restored and handed to the service in
        // startAlarmService; on a first launch musicInfo stays null.
        if (savedInstanceState != null) {
            musicInfo = savedInstanceState.getParcelable("musicInfo");
        }

        // initState must run before initViews, because view setup uses alarmInfo, and the handle
        // and button listeners use the context and audioManager set there.
        initState();
        initViews();

        // Passing true shows the loading overlay, which also disables the handle until the service
        // broadcasts that music is prepared or completed.
        startAlarmService(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity asks the service for the same track.
        outState.putParcelable("musicInfo", musicInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZZZILog.i("ZZZIAlarmActivity", "onResume!!!!!!!!!!!");
        // adView is only looked up once a prepared broadcast arrives, so it is null on the first
        // resume.
        if (adView != null) {
            adView.resume();
        }
        // The receiver and the clock both restart on every resume; the clock cancels its old
        // timer, and the receiver object is reused.
        registerMusicReceiver();
        startClock();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String from = null;
        if (intent != null) {
            from = intent.getStringExtra("from");
        }
        ZZZILog.i("ZZZIAlarmActivity", "onNewIntent!!!!!!!!!!! from : " + from + ", isSnoozed : " + isSnoozed);

        // 알람 리시버에서 다시 호출된 경우
        if ("receiver".equals(from)) {
            // A re-delivered alarm sets the keep-on flag again, since a snooze cleared it, and
            // restarts playback. With no bound service there is nothing to play, so the screen
            // closes.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (musicService != null) {
                try {
                    musicService.playMusic();
                } catch (RemoteException e) {
                    ZZZILog.e("ZZZIAlarmActivity", e);
                    Crashlytics.logException(e);
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code passed to gotoMap after location permission is granted; a
        // successful result opens weather, anything else opens alarm settings; either way the
        // dismissed alarm screen closes.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                NavigationUtil.gotoWeather(context, alarmInfo, musicInfo);
            } else {
                NavigationUtil.gotoAlarmSetting(context);
            }
            finish();
        }
    }

    @Override
    protected void onPause() {

        // 배너 광고 OFF
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
        ZZZILog.i("ZZZIAlarmActivity", "onPause!!!!!!!!!!!");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ZZZILog.i("ZZZIAlarmActivity", "onStop!!!!!!!!!!!");
    }

    @Override
    protected void onDestroy() {
        ZZZILog.i("ZZZIAlarmActivity", "onDestroy!!!!!!!!!!!");
        if (adView != null) {
            adView.destroy();
        }
        ServiceLifecycleHelper.release();
        // Cancels the dialog's timer as well as hiding it, so nothing from the snooze dialog keeps
        // running after the screen is gone.
        if (snoozeDialog != null) {
            snoozeDialog.cancelSnoozeTimer();
            if (snoozeDialog.isShowing()) {
                snoozeDialog.dismiss();
            }
        }

        // context is cleared here, so snooze returns early if a handle release arrives after
        // destruction.
        context = null;
        if (clockTimer != null) clockTimer.cancel();
        // Focus is abandoned here as well as in finishAlarm, so a screen that closes any other way
        // also gives up focus.
        audioManager.abandonAudioFocus(audioFocusListener);

        unregisterMusicReceiver();
        // The service is unbound and then stopped, so it ends even though it was also started with
        // startForegroundService.
        unbindService(musicConnection);
        stopService(new Intent(this, ZZZIMusicService.class).setPackage("kr.dorsania"));
        super.onDestroy();
    }

    /**
     * Reads the alarm extra and preferences and sets up audio. It picks the stream from the alarm
     * type preference, reads that stream's maximum volume, and requests permanent focus with a
     * listener that drives the service.
     */
    private void initState() {
        context = this;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Intent intent = getIntent();
        if (intent != null) {
            alarmInfo = intent.getParcelableExtra("intent.extra.alarm");
        }

        // Without alarm data there is nothing to play or release, so the screen is closed.
        if (alarmInfo == null) {
            CommonToast.show(context, "ZZZIAlarmActivity 알람 정보 없음");
            finish();
        }

        //애니메이션 로딩
        albumRotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_albumart);
        // Fill-after holds the art at its last rotated angle, and the linear interpolator keeps
        // the spin at constant speed.
        albumRotateAnimation.setFillAfter(true);
        albumRotateAnimation.setInterpolator(new LinearInterpolator());

        // When set, snooze waits 30 seconds instead of the chosen minutes.
        debugMode = PreferenceUtil.getInstance().getBoolean(context,
                "zzzi_global_debug_mode", false);

        is24HourFormat = DateFormat.is24HourFormat(context);

        // True once the user has touched the handle; after that, the off guide is neither faded
        // out again nor shown by the prepared broadcast.
        alarmOffDone = PreferenceUtil.getInstance().getBoolean(context,
                "setting_done_alarm_off", false);

        // true selects the alarm stream and false the music stream. The same stream is used for
        // focus, the volume buttons and the maximum volume.
        if (PreferenceUtil.getInstance().getBoolean(context,
                "zzzi_global_setting_alarm_type", false)) {
            alarmStreamType = AudioManager.STREAM_ALARM;
        } else {
            alarmStreamType = AudioManager.STREAM_MUSIC;
        }

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(alarmStreamType);

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            public void onAudioFocusChange(int focusChange) {
                // Every branch returns at once while a snooze is active, so focus changes during a
                // snooze neither restart nor stop the paused music.
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    ZZZILog.e(TAG, "AUDIOFOCUS_GAIN");
                    // Resume playback
                    if (isSnoozed) {
                        return;
                    }
                    try {
                        if (musicService != null) {
                            musicService.resumeMusic();
                        }
                    } catch (RemoteException e) {
                        ZZZILog.e("ZZZIAlarmActivity", e);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    ZZZILog.e(TAG, "AUDIOFOCUS_LOSS");
                    if (isSnoozed) {
                        return;
                    }
                    try {
                        if (musicService != null) {
                            musicService.stopMusic();
                        }
                    } catch (RemoteException e) {
                        ZZZILog.e("ZZZIAlarmActivity", e);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    ZZZILog.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    if (isSnoozed) {
                        return;
                    }
                    try {
                        if (musicService != null) {
                            musicService.pauseMusic();
                        }
                    } catch (RemoteException e) {
                        ZZZILog.e("ZZZIAlarmActivity", e);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    ZZZILog.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    if (isSnoozed) {
                        return;
                    }
                    // Ducking sets the stream to the fixed level 2, whatever the level was before.
                    audioManager.setStreamVolume(alarmStreamType, 2, 0);
                }
            }
        };

        // ** APPLICATION FOCUS **//
        int result = audioManager.requestAudioFocus(audioFocusListener,
                // Use the alarm stream type.
                alarmStreamType,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // A delayed result is neither granted nor failed and leaves hasAudioFocus unchanged.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            hasAudioFocus = false;
        }
    }

    /**
     * Looks up the views and wires up the volume buttons and the rotating handle; the handle
     * listener turns angles into a snooze or a dismissal.
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.layout_progress_loading);
        // 시간 표시할 뷰
        hourText = findViewById(R.id.text_hour);
        minuteText = findViewById(R.id.text_min);
        amPmText = findViewById(R.id.text_ampm);

        backgroundImage = findViewById(R.id.img_bg);
        snoozeImage = findViewById(R.id.img_snooze);
        // Image type 2 shows the cropped object image.
        AlarmObject.setAlarmObjectView(2, alarmInfo, snoozeImage,
                findViewById(R.id.img_shadow), findViewById(R.id.layout_bg));
        handleImage = findViewById(R.id.img_handle);
        needleImage = findViewById(R.id.img_niddle);
        // The pivot is given relative to the needle's own size, which is not known before layout.
        // The sweep is 0 to 1 degree over 2 s, reversing forever, giving a slight wobble.
        needleRotateAnimation = new RotateAnimation(0.0f, 1f,
                Animation.RELATIVE_TO_SELF, 5f / 9, Animation.RELATIVE_TO_SELF, 2f / 9);
        needleRotateAnimation.setDuration(2000);
        needleRotateAnimation.setRepeatCount(Animation.INFINITE);
        needleRotateAnimation.setRepeatMode(Animation.REVERSE);
        needleRotateAnimation.setFillAfter(true);

        // 알람 shadow 삽입
        albumShadowImage = findViewById(R.id.img_album_shadow);

        // OFF 가이드 레이아웃
        guideLayout = findViewById(R.id.layout_guide);

        // 음악 뷰
        musicInfoLayout = findViewById(R.id.layout_music_info);

        // 재생 정보 텍스트뷰
        artistText = findViewById(R.id.text_music_artist);
        titleText = findViewById(R.id.text_music_title);
        titleText.setText(defaultTitle);
        titleText.setSelected(true);

        // 볼륨 조절
        minusButton = findViewById(R.id.btn_minus);
        minusButton.setOnClickListener(new View.OnClickListener() {

            // A manual change first cancels the service's volume timer, then steps the stream by
            // one within 0 to maxVolume; at 0 the press only cancels the timer.
            public void onClick(View v) {
                try {
                    if (musicService != null) {
                        musicService.cancelVolumnTimer();
                    }
                } catch (RemoteException e) {
                    ZZZILog.e(e);
                }
                // Pre-decrement means the new value is both applied and shown; for example 3
                // becomes 2, and level 2 is set on the stream and in the text.
                if (currentVolume > 0) {
                    audioManager.setStreamVolume(alarmStreamType, --currentVolume, 0);
                    updateVolumeText(currentVolume);
                }
            }
        });
        plusButton = findViewById(R.id.btn_plus);
        plusButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    if (musicService != null) {
                        musicService.cancelVolumnTimer();
                    }
                } catch (RemoteException e) {
                    ZZZILog.e(e);
                }
                // Stops at maxVolume; with a maximum of 15 and currentVolume at 15, the press
                // changes nothing.
                if (currentVolume < maxVolume) {
                    audioManager.setStreamVolume(alarmStreamType, ++currentVolume, 0);
                    updateVolumeText(currentVolume);
                }
            }
        });

        // 볼륨 텍스트
        volumeText = findViewById(R.id.text_volume);
        // Shows the player's start volume; the actual stream volume is not read here.
        updateVolumeText(MusicPlayer.START_VOLUME);

        // 핸들 뷰
        snoozeView = findViewById(R.id.layout_rotate);

        snoozeView.setSnoozeImageViewTouchListener(new SnoozeImageView.SnoozeImageViewTouchListener() {

            // Runs when the handle is released; the zone at release decides the snooze length, and
            // a release below 90 degrees in either direction does nothing. For example, -200 falls
            // between -180 and -270 and snoozes for 10 minutes.
            public void onTouchUp(float angle) {

                if ((angle >= 90 && angle < 180)
                        || (angle <= -90 && angle > -180)) {
                    snooze(15);
                    // isSnoozed is set after snooze has already paused the music and shown the
                    // dialog.
                    isSnoozed = true;
                } else if ((angle >= 180 && angle < 270)
                        || (angle <= -180 && angle > -270)) {
                    snooze(10);
                    isSnoozed = true;
                } else if ((angle >= 270 && angle < 360)
                        || (angle <= -270 && angle > -360)) {
                    snooze(5);
                    isSnoozed = true;
                }

            }

            // Runs while dragging and mirrors the zones of onTouchUp, changing the background and
            // feedback only when the zone changes. A turn of 360 degrees or more in either
            // direction dismisses the alarm without waiting for release.
            public void onTouchMove(float angle) {
                // 알람 shadow angle 변경
                albumArtShadowView.drawShadow(angle);

                // Angles strictly between -90 and 90 are the resting zone. Clearing the three
                // snooze flags lets a later return to any snooze zone fire its feedback again.
                if ((angle >= 0 && angle < 90)
                        || (angle < 0 && angle > -90)) {
                    // normal 상태
                    if (!isNormalState) {

                        backgroundImage
                                .setImageResource(R.drawable.play_offsnz);
                        isNormalState = true;
                        is15Selected = false;
                        is10Selected = false;
                        is5Selected = false;
                    }
                } else if ((angle >= 90 && angle < 180)
                        || (angle <= -90 && angle > -180)) {

                    // Entering from any other zone shows the 15 minute toast once; staying in the
                    // zone keeps the flag set and skips the feedback.
                    if (!is15Selected) {
                        CommonToast.show(context, R.string.snooze_15start,
                                Toast.LENGTH_LONG);
                        backgroundImage
                                .setImageResource(R.drawable.play_snzon_90);
                        VibratorUtil.vibrateRotate(context);
                        isNormalState = false;
                        is15Selected = true;
                        is10Selected = false;
                        is5Selected = false;
                    }

                } else if ((angle >= 180 && angle < 270)
                        || (angle <= -180 && angle > -270)) {
                    // Same once-per-entry rule for the 10 minute zone, from 180 to 270 degrees
                    // either way.
                    if (!is10Selected) {
                        CommonToast.show(context, R.string.snooze_10start,
                                Toast.LENGTH_LONG);
                        backgroundImage
                                .setImageResource(R.drawable.play_snzon_180);
                        VibratorUtil.vibrateRotate(context);

                        isNormalState = false;
                        is15Selected = false;
                        is10Selected = true;
                        is5Selected = false;
                    }

                } else if ((angle >= 270 && angle < 360)
                        || (angle <= -270 && angle > -360)) {
                    // Same once-per-entry rule for the 5 minute zone, from 270 to 360 degrees
                    // either way.
                    if (!is5Selected) {
                        CommonToast.show(context, R.string.snooze_5start,
                                Toast.LENGTH_LONG);
                        backgroundImage
                                .setImageResource(R.drawable.play_snzon_270);
                        VibratorUtil.vibrateRotate(context);

                        isNormalState = false;
                        is15Selected = false;
                        is10Selected = false;
                        is5Selected = true;
                    }
                } else if (angle >= 360 || angle <= -360) {
                    // 한 바퀴 돌리면 알람 해제
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            snoozeView.setEnabled(false);
                            handleImage.setImageResource(R.drawable.main_handle2);
                            backgroundImage.setImageResource(R.drawable.play_snzon_360);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Vibration, stopping playback and the service, and releasing the
                            // alarm all run on the background thread, music first and then the
                            // service.
                            VibratorUtil.vibrate(context);
                            try {
                                if (musicService != null) {
                                    musicService.stopMusic();
                                    musicService.stopMusicService();
                                }
                            } catch (RemoteException e) {
                                ZZZILog.e("ZZZIAlarmActivity", e);
                            }

                            //알람 해제
                            ZZZIAlarmUtil.releaseAlarm(context, alarmInfo.id);

                            return null;
                        }

                        // Runs back on the UI thread once the release call has returned, so the
                        // toast, dialog and navigation in finishAlarm follow the release.
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            finishAlarm();

                        }
                    }.execute();
                }
            }

            // Only the first touch ever hides the guide, because fadeOutGuide saves alarmOffDone.
            public void onTouchDown(float angle) {
                // 처음 핸들을 만지면 OFF 가이드를 숨긴다.
                if (!alarmOffDone) {
                    fadeOutGuide();
                }
            }
        });

        donutAlbumView = findViewById(R.id.img_album);
        albumArtShadowView = findViewById(R.id.img_albumart_shadow);
    }

    /**
     * Called from every onResume and creates a new Timer each time; the previous one is cancelled
     * first, and onDestroy cancels the last one.
     */
    private void startClock() {
        // The text is set immediately so the clock is not blank before the first timer tick.
        Calendar calendar = Calendar.getInstance();
        hourText.setText((is24HourFormat
                ? hour24Format : hour12Format).format(calendar.getTime()));
        minuteText.setText(minuteFormat.format(calendar.getTime()));
        amPmText.setText(amPmFormat.format(calendar.getTime()));
        ClockTask clockTask = new ClockTask();
        if (clockTimer != null) clockTimer.cancel();
        clockTimer = new Timer();
        // With delay 0 and period 1000 ms, the first tick runs at once and then about every second
        // on the Timer thread.
        clockTimer.schedule(clockTask, 0, 1000);
    }

    /**
     * Starts the music service in the foreground with the alarm and any restored track, then binds
     * to it. musicService becomes usable only when the connection callback arrives later.
     */
    private void startAlarmService(boolean isShowLoading) {
        ZZZILog.i("ZZZIAlarmActivity", "startService+bindService");
        //서비스 시작 : 음악 재생
        Intent musicIntent = new Intent(this, ZZZIMusicService.class);
        musicIntent.setPackage("kr.dorsania");
        musicIntent.putExtra("intent.extra.alarm", alarmInfo);
        musicIntent.putExtra("music_info_extra", musicInfo);
        ActivityCompat.startForegroundService(context, musicIntent);

        //서비스 : 음악 서비스 바인드
        Intent musicIntent2 = new Intent(this, ZZZIMusicService.class);
        musicIntent2.setPackage("kr.dorsania");
        bindService(musicIntent2, musicConnection, Context.BIND_AUTO_CREATE);

        if (isShowLoading) {
            showLoading();
        }
    }

    /**
     * Prefers the list-sized art, which is set only when the track has no album art URI, then the
     * main art; if neither has loaded, no notification is shown.
     */
    private void showAlarmNotification(Context context, AlarmInfo alarmInfo, MusicInfo musicInfo) {
        if (albumListBitmap != null) {
            NotificationUtil.showAlarmNotification(context, alarmInfo, musicInfo, albumListBitmap);
        } else if (albumBitmap != null) {
            NotificationUtil.showAlarmNotification(context, alarmInfo, musicInfo, albumBitmap);
        }
    }

    @Override
    public void onBackPressed() {
        if (isLoading()) {
            hideLoading();
        }
    }

    /**
     * Pauses the music, shows the snooze dialog, resets the handle and visuals, and schedules the
     * alarm again off the UI thread. Returns at once when context is null, as it is after
     * onDestroy.
     */
    private void snooze(int snoozeMinutes) {
        if (context == null) {
            return;
        }
        ZZZIApplication.sendGAEvent("alarm",
                "alarm_snooze", "start snooze");

        //알람 종료 => 스누즈 동작
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // snoozeMinutes is multiplied as an int before the addition; 15 gives 900000 ms, so the
        // alarm is set 15 minutes from now.
        long alarmTime = System.currentTimeMillis() + snoozeMinutes * 60000;
        // Debug mode always uses 30 seconds, whichever zone was chosen.
        if (debugMode) {
            alarmTime = System.currentTimeMillis() + 30 * 1000;
        }

        try {
            // Before the service binds there is no music to pause. The volume display is reset to
            // the start volume.
            if (musicService != null) musicService.pauseMusic();
            currentVolume = MusicPlayer.START_VOLUME;
            updateVolumeText(currentVolume);
        } catch (RemoteException e) {
            ZZZILog.e("ZZZIAlarmActivity", e);
        }

        snoozeDialog = new ZZZISnoozeDialog(ZZZIAlarmActivity.this,
                alarmTime, alarmInfo);

        // Dismissing the dialog by any means clears isSnoozed, so focus changes and the album art
        // animation work again.
        snoozeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                isSnoozed = false;
            }
        });
        snoozeDialog.show();

        //스누즈 핸들 및 애니메이션 초기화
        stopAlbumAnimation();
        // Handle, shadow and background return to the resting state so the next rotation starts
        // from zero.
        snoozeView.reset();
        albumArtShadowView.reset();
        backgroundImage.setImageResource(R.drawable.play_offsnz);

        //알람 설정 시간 변경(스누즈, 10분 등등)
        final long snoozeTime = alarmTime;
        // setSnoozeAlarm runs off the UI thread; snoozeTime is a final copy so the anonymous task
        // can capture it.
        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... params) {

                ZZZIAlarmUtil.setSnoozeAlarm(context, alarmInfo.id, snoozeTime);

                return null;
            }
        }.execute();
    }

    /**
     * 음악 재생과 관련된 ACTION 등록.
     */
    private void registerMusicReceiver() {

        // All six actions share one filter and one receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ALARM_MUSIC_SELECTED);
        filter.addAction(ACTION_ALARM_MUSIC_COMPLETED);
        filter.addAction(ACTION_ALARM_MUSIC_ERROR);
        filter.addAction(ACTION_ALARM_MUSIC_PREPARED);
        filter.addAction(ACTION_ALARM_MUSIC_LOOP_STOP);
        filter.addAction(ACTION_ALARM_MUSIC_AUTO_VOLUME);

        // The receiver object is reused across resumes and only recreated after
        // unregisterMusicReceiver has set it to null.
        if (musicReceiver == null) {
            musicReceiver = new MusicReceiver();
        }

        registerReceiver(musicReceiver, filter);
    }

    /**
     * music receiver 등록 해제.
     */
    private void unregisterMusicReceiver() {
        // The null check makes a second call, or a call before any onResume, do nothing.
        if (musicReceiver != null) {
            unregisterReceiver(musicReceiver);
            musicReceiver = null;
        }
    }

    /**
     * Needs a non-null musicInfo. Fills in the artist and title, decodes the art off the UI
     * thread, and when the art arrives shows it and starts the spin and needle animations.
     */
    private void loadAlbumArt() {

        artistText.setText(musicInfo.artist);
        titleText.setText(musicInfo.title);
        // musicInfo is replaced before execute reads albumArt below, so the task loads the
        // returned object's art URI.
        musicInfo = Util.convertSoundCloudImage500(musicInfo);

        new AsyncTask<String, Void, Bitmap>() {

            protected Bitmap doInBackground(String... params) {
                String albumArtUri = params[0];

                // A null or empty URI uses both bundled placeholder images. A valid URL is loaded
                // synchronously through ImageLoader, and anything else is treated as a file path,
                // falling back to the placeholder when decoding gives null.
                if (albumArtUri == null || "".equals(albumArtUri)) {
                    albumBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.etc_album);
                    albumListBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.etc_album_list);
                } else {
                    if (Util.isValidUrl(albumArtUri)) {
                        if (musicInfo.songSourceType == SongSourceType.SoundCloud.getSeq()) {
                            albumBitmap = ImageLoader.getInstance().loadImageSync(albumArtUri);
                        } else {
                            albumBitmap = ImageLoader.getInstance().loadImageSync(albumArtUri);
                        }
                    } else {
                        albumBitmap = BitmapFactory.decodeFile(albumArtUri);

                        if (albumBitmap == null) {
                            albumBitmap = BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.etc_album);
                        }
                    }
                }

                return albumBitmap;
            }

            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // A URL load that yields null leaves the art and animations as they were.
                if (result != null) {
                    donutAlbumView.setImageBitmap(albumBitmap);
                    albumShadowImage.setImageResource(R.drawable.play_album_shadow);
                    // Art that arrives during a snooze is shown but kept still, matching the
                    // animations that snooze stopped.
                    if (!isSnoozed || forceAlbumAnimation) {
                        donutAlbumView.startAnimation(albumRotateAnimation);
                        needleImage.startAnimation(needleRotateAnimation);
                    }
                }
            }
        }.execute(musicInfo.albumArt);
    }

    /**
     * BroadcastReceiver.
     *
     */
    class MusicReceiver extends BroadcastReceiver {

        /**
         * Registered at runtime without a handler, so it runs on the main thread and can touch
         * views directly. Only the prepared and completed actions end the loading state.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The selected action is registered but has no handling.
            if (ACTION_ALARM_MUSIC_SELECTED.equals(action)) {
            } else if (ACTION_ALARM_MUSIC_COMPLETED.equals(action)) {
                // Completion stops the visuals and lets the screen turn off, but the screen stays
                // open for the user to snooze or dismiss.
                hideLoading();
                stopAlbumAnimation();

                //wake lock off
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (ACTION_ALARM_MUSIC_ERROR.equals(action)) {
                //에러 매시지 처리
                musicInfo = intent.getParcelableExtra("music_info_extra");
                // On error, only the shown track text is refreshed from the extra; the loading
                // overlay stays as it was.
                try {
                    if (musicInfo != null) {
                        artistText.setText(musicInfo.artist);
                        titleText.setText(musicInfo.title);
                    } else {
                        ZZZILog.i("ZZZIAlarmActivity", "mMusicInfo 없어 왜없어 으잉");
                    }
                } catch (Exception e) {
                    ZZZILog.e("ZZZIAlarmActivity", e);
                }
            } else if (ACTION_ALARM_MUSIC_PREPARED.equals(action)) {
                ZZZILog.i("ZZZIAlarmActivity", "ACTION_ALARM_MUSIC_PREPARED");
                // The track that will play arrives here; from now on musicInfo feeds the
                // notification and the weather screen.
                musicInfo = intent.getParcelableExtra("music_info_extra");

                if (musicInfo != null) {

                    ZZZIApplication.sendGAEvent("alarm",
                            "alarm_play_" + SongSourceType
                                    .getType(musicInfo.songSourceType).name(),
                            "start alarm");

                    //광고
                    adView = findViewById(R.id.adView);
                    // Ads load only while the hide ads preference is false.
                    if (!PreferenceUtil.getInstance().getBoolean(ZZZIAlarmActivity.this.context,
                            "zzzi_inapp_hide_ads", false)) {
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            AdRequest request = new AdRequest.Builder().build();
                            adView.loadAd(request);
                        }
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                }

                // Loading is hidden even when the extra is missing, so the handle becomes usable
                // once the service reports it is ready.
                hideLoading();

                //Alarm Off Guide Text
                if (!PreferenceUtil.getInstance().getBoolean(ZZZIAlarmActivity.this.context,
                        "setting_done_alarm_off", false)) {
                    guideLayout.setVisibility(View.VISIBLE);

                    // GUIDE 나타남
                    Util.startAlphaAnimation(ZZZIAlarmActivity.this.context, guideLayout, 500, true);
                }
                try {
                    if (musicInfo != null) {
                        loadAlbumArt();
                    } else {
                        ZZZILog.i("ZZZIAlarmActivity", "mMusicInfo 없어 왜없어 으잉");
                    }
                } catch (Exception e) {
                    ZZZILog.e("ZZZIAlarmActivity", e);
                }
            } else if (ACTION_ALARM_MUSIC_LOOP_STOP.equals(action)) {

                stopAlbumAnimation();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            } else if (ACTION_ALARM_MUSIC_AUTO_VOLUME.equals(action)) {
                // Defaults to 1 when the extra is missing.
                currentVolume = intent.getIntExtra("currentVolume", 1);
                updateVolumeText(currentVolume);
                ZZZILog.e(TAG, "Volume changed : " + currentVolume);
            }
        }
    }

    class ClockTask extends TimerTask {

        /**
         * Runs on the Timer thread, so it only posts clockUpdater to the main-thread handler.
         */
        public void run() {
            handler.post(clockUpdater);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys stop the service's volume timer and refresh the text from the service's
        // level. The event still goes to super, so the system changes the volume as usual.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                try {
                    if (musicService != null) {
                        musicService.cancelVolumnTimer();
                        updateVolumeText(musicService.getCurrentVolume());
                    }
                } catch (RemoteException e) {
                    ZZZILog.e("ZZZIAlarmMusic", e);
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * 알람 실행 완료
     */

    public void finishAlarm() {

        // Called after the alarm is released. Shows a greeting, posts the notification, gives up
        // focus and the keep-on flag, then routes by the stored location consent and address.
        CommonToast.show(context, R.string.goodmorning);

        //show notification
        showAlarmNotification(context, alarmInfo, musicInfo);

        // release audio focus
        audioManager.abandonAudioFocus(audioFocusListener);

        //view wake lock off
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 위치 정보 사용 동의가 되어있지 않다면 동의 받기
        if (!PreferenceUtil.getInstance().getBoolean(context,
                "agree_weather_location", false)) {
            // 위치 정보 사용 동의 요청
            showLocationPermissionDialog();
        } else {
            // 위치 정보 동의가 있었으니 위치 정보가 있나 확인
            String currentLocation = PreferenceUtil.getInstance()
                    .getString(context, "location_address", "");

            // With consent but no saved address, the user goes to the alarm settings with the
            // alarm passed along; in both cases this screen closes.
            if (Util.isNotNull(currentLocation)) {
                // 위치 정보가 있으면 날씨 화면으로 이동하고 Activity 종료
                NavigationUtil.gotoWeather(context, alarmInfo, musicInfo);
                finish();
            } else {
                // 위치 정보가 없으면 설정 페이지로 이동
                NavigationUtil.gotoAlarmSetting(context, alarmInfo);
                finish();
            }
        }
    }

    /**
     * 위치 정보 동의 Dialog Show
     */
    private void showLocationPermissionDialog() {

        // Not cancelable, so the user must pick yes or no. Both buttons store consent as true, so
        // later dismissals skip this dialog and route by the saved address.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.request_location_save);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //1. 위치 정보 사용에 대해 동의함
                        PreferenceUtil.getInstance().putBoolean(context,
                                "agree_weather_location", true);

                        //2. 권한 요청
                        AndPermission.with(ZZZIAlarmActivity.this)
                                .runtime()
                                .permission(Permission.Group.LOCATION)
                                .onGranted(new Action<List<String>>() {

                                    @Override
                                    public void onAction(List<String> data) {
                                        // Opens the map with request code 1000 without finishing;
                                        // onActivityResult closes this screen when the map
                                        // returns.
                                        NavigationUtil.gotoMap(context, 1000);
                                    }
                                })
                                .onDenied(new Action<List<String>>() {

                                    @Override
                                    public void onAction(List<String> data) {
                                        // A denied permission still leads to the alarm settings
                                        // and closes the screen.
                                        NavigationUtil.gotoAlarmSetting(context, alarmInfo);
                                        finish();
                                    }
                                })
                                .start();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtil.getInstance().putBoolean(context,
                                "agree_weather_location", true);
                        NavigationUtil.gotoAlarmSetting(context, alarmInfo);
                        finish();
                    }
                });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The handle is disabled while loading, so it cannot snooze or dismiss before the service is
     * ready.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        snoozeView.setEnabled(false);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        snoozeView.setEnabled(true);
    }

    private boolean isLoading() {
        // The overlay's visibility is the only loading state kept.
        return loadingLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Stops the album spin and the needle wobble together; snooze, completion and loop stop use
     * it.
     */
    private void stopAlbumAnimation() {
        if (donutAlbumView != null) {
            donutAlbumView.clearAnimation();
        }
        if (needleImage != null) {
            needleImage.clearAnimation();
        }
    }

    /**
     * Saves the preference before fading, so the guide stays hidden on later alarms even if the
     * screen closes during the animation.
     */
    private void fadeOutGuide() {

        alarmOffDone = true;
        PreferenceUtil.getInstance().putBoolean(context,
                "setting_done_alarm_off", true);

        Util.startAlphaAnimation(context, guideLayout, 500, false, new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            // Set to GONE after the 500 ms fade, so the faded guide no longer takes space or
            // touches.
            public void onAnimationEnd(Animation animation) {
                guideLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 현재 볼륨 표시해주기.
     *
     * @param currentVolume 현제 볼륨
     */
    private void updateVolumeText(int currentVolume) {
        volumeText.setText(String.valueOf(currentVolume));
    }

    @Override
    public void finish() {
        // Dismissing the dialog here also runs its dismiss listener, which clears isSnoozed,
        // before the activity finishes.
        if (snoozeDialog != null && snoozeDialog.isShowing()) {
            snoozeDialog.dismiss();
        }
        super.finish();
    }

}
