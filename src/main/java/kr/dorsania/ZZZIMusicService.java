/*
 * Foreground service that plays an alarm's music. The first start command picks the audio stream
 * from a preference, saves that stream's volume, may refresh location, and runs MusicSelectTask in
 * the background to choose a track by the user's source settings. When the task finishes it counts
 * the alarm, stores the track in the database, broadcasts it and starts playback. Later start
 * commands play the track from the intent, or the current one, right away. Bound clients control
 * playback through the IZZZIMusic binder, and pause and stop cancel the selection task and restore
 * the saved volume.
 */
package kr.dorsania;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import kr.dorsania.common.CommonToast;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.notification.NotificationUtil;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.MusicInfo;

import unnamed.ServiceLifecycleHelper;

/**
 * ZZZI Music Service
 */
public class ZZZIMusicService extends Service {
    private Context context = null;
    private Vibrator vibrator = null;
    private MusicPlayer musicPlayer = null;
    private MusicInfo musicInfo = null;
    private AlarmInfo alarmInfo = null;
    private MusicSelectTask selectTask = null;

    private AudioManager audioManager = null;
    /**
     * Volume of streamType read on the first start command; pausePlayback and stopPlayback write
     * it back.
     */
    private int savedVolume = 0;
    private int streamType = AudioManager.STREAM_MUSIC;

    /**
     * Standard Android pattern: wait 1000 ms, vibrate 200, pause 200, vibrate 100;
     * vibrate(pattern, 0) repeats it from index 0 until cancel is called.
     */
    long[] vibratePattern = {1000, 200, 200, 100};

    @Override
    public IBinder onBind(Intent intent) {
        ZZZILog.i("ZZZIMusicService", "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ZZZILog.i("ZZZIMusicService", "onCreate");
        init();
    }

    private void init() {
        context = ZZZIMusicService.this;
        ServiceLifecycleHelper.attach(ZZZIMusicService.this);
    }

    @Override
    public void onDestroy() {
        ZZZILog.i("ZZZIMusicService", "onDestroy");
        stopPlayback();
        ServiceLifecycleHelper.detach();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ZZZILog.i("ZZZIMusicService", "onStartCommand");

        // A null intent stops the service at once, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (intent == null) {
            ZZZILog.i("ZZZIMusicService", "onStartCommand intent null");
            stopSelf();
            return START_NOT_STICKY;
        }
        alarmInfo = intent.getParcelableExtra("intent.extra.alarm");
        MusicInfo intentMusicInfo = intent.getParcelableExtra("music_info_extra");

        String from = intent.getStringExtra("from");
        // Without alarm info the service stops before it ever calls startForeground.
        if (alarmInfo == null) {
            CommonToast.show(context, "알람 정보가 없습니다.");
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification notification = NotificationUtil.getMusicNotification(context, alarmInfo, from);
        // Assigning the field replaces whatever flags NotificationUtil set with FLAG_NO_CLEAR
        // alone.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // The alarm's id doubles as the foreground notification id.
        startForeground(alarmInfo.id, notification);

        // musicInfo stays null until a selection task assigns it, so only then does the full
        // selection path run.
        if(musicInfo == null) {
            ZZZILog.e("ZZZIMusicService", "startCommamd first");

            // The preference chooses the alarm stream; otherwise the music stream is used, and its
            // volume is what gets saved below.
            if (PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_alarm_type", false)) {
                streamType = AudioManager.STREAM_ALARM;
            } else {
                streamType = AudioManager.STREAM_MUSIC;
            }
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(streamType);
            ZZZILog.i("ZZZIMusicService", "call MusicSelectAsyncTask");

            if (PreferenceUtil.getInstance().getBoolean(context, "agree_weather_location", false)) {
                // A location failure is only logged; music selection still runs.
                try {
                    Util.updateLocation(context);
                } catch (Exception e) {
                    ZZZILog.i("ZZZIMusicService", e);
                }
            }

            selectTask = new MusicSelectTask(ZZZIMusicService.this);
            // Mode 0 runs the full settings-based selection.
            selectTask.execute(new Integer[]{0});
        }else{
            // A start command with a track in the intent switches to it; without one, the current
            // track is played again.
            if(intentMusicInfo != null){
                ZZZILog.e("ZZZIMusicService","startCommamd with intentMusicInfo");
                musicInfo = intentMusicInfo;
                musicPlayer = MusicPlayer.getInstance(context, intentMusicInfo);
                playAlarm();
            }else{
                ZZZILog.e("ZZZIMusicService","startCommamd with play");
                musicPlayer = MusicPlayer.getInstance(context, musicInfo);
                playAlarm();
            }
        }
        return START_NOT_STICKY;
    }

    private void playAlarm() {
        ZZZILog.i("ZZZIMusicService", "play()!!!!!!!");

        if (alarmInfo.vibrate) {
            if (vibrator != null) vibrator.vibrate(vibratePattern, 0);
        } else {
            if (vibrator != null) vibrator.cancel();
        }

        if (musicPlayer != null) {
            musicPlayer.playMusic();
        }
    }

    private void pausePlayback() {

        // Cancelling the selection task stops a pending result from starting playback after the
        // pause.
        if (selectTask != null) selectTask.cancel(true);

        if (musicPlayer != null) {
            musicPlayer.pauseMusic();
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (audioManager != null) {
            audioManager.setStreamVolume(streamType, savedVolume, 0);
        }
    }

    private void resumePlayback() {
        if (musicPlayer != null) {
            musicPlayer.resumeMusic();
        }
    }

    /**
     * Unlike pause, stop drops musicPlayer, so playAlarm plays nothing until a new start command
     * or selection sets a player.
     */
    private void stopPlayback() {
        if (selectTask != null) selectTask.cancel(true);

        if (musicPlayer != null) {
            musicPlayer.stopMusic();
            musicPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (audioManager != null) {
            audioManager.setStreamVolume(streamType, savedVolume, 0);
        }
    }

    @NonNull
    IZZZIMusic.Stub binder = new IZZZIMusic.Stub() {
        @Override
        public void pauseMusic() {
            pausePlayback();
        }

        @Override
        public void resumeMusic() {
            resumePlayback();
        }

        @Override
        public void playMusic() {
            playAlarm();
        }

        @Override
        public void stopMusic() {
            stopPlayback();
        }

        @Override
        public MusicInfo getMusicInfo() {
            return musicInfo;
        }

        @Override
        public void stopMusicService() {
            ZZZIMusicService.this.stopSelf();
        }

        @Override
        public void cancelVolumnTimer() {
            if (musicPlayer != null) {
                musicPlayer.cancelVolumeTimer();
            }
        }

        @Override
        public int getCurrentVolume() {
            // Reports 0 when no player exists.
            int currentVolume = 0;
            if (musicPlayer != null) {
                currentVolume = musicPlayer.getCurrentVolume();
            }

            return currentVolume;
        }
    };

    /**
     * Background track chooser. Mode 0 applies the source settings, mode 1 takes a local mp3 or
     * ringtone, and any other mode takes the ZZZI ringtone. selectMusic writes the service's
     * musicInfo field directly and also returns it.
     */
    class MusicSelectTask extends AsyncTask {
        private int mode;
        private Context context;

        public MusicSelectTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return selectMusic((Integer[]) params);
        }

        protected MusicInfo selectMusic(Integer[] params) {
            mode = params[0];

            try {
                if (mode == 0) {
                    boolean blWifi = PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_wifi", false);
                    boolean blOnlyMp3 = PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_mp3_only_mode", false);
                    boolean blOnlyStream = PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_streaming_only_mode", false);
                    boolean blDb = false;

                    // With both only-mp3 and only-streaming set, neither wins and the ZZZI
                    // ringtone is used.
                    if (blOnlyMp3 && blOnlyStream) {
                        musicInfo = MusicSelector.getMusic(context, SongSourceType.ZZZIRingTone);
                    } else if (blOnlyMp3 || (blWifi && !Util.isWifiConnected(context))) {
                        musicInfo = MusicSelector.getMusic(context, SongSourceType.InnerMp3);

                        if (musicInfo == null || Util.isNull(musicInfo.url)) {
                            musicInfo = MusicSelector.getZzziRingtoneOrInnerRingtone(context);
                        }
                    } else {
                        if (blOnlyStream) {
                            musicInfo = MusicSelector.getStreamMusic(context, null, true);
                            if (musicInfo == null || Util.isNull(musicInfo.url)) {
                                musicInfo = MusicSelector.getMp3OrRingtone(context);
                            }
                        } else {
                            // Default path: pick a local candidate first, then pass it to
                            // getStreamMusic. The flag passed is true if a stored InnerMp3 entry
                            // has the same title, or if the limited list is null or empty, or if
                            // its first entry's songSourceType exceeds 10 (e.g. 12 gives true).
                            // When mp3Info is null, both stay false.
                            MusicInfo mp3Info = MusicSelector.getMp3OrRingtone(context);
                            boolean blSame = false;


                            if (mp3Info != null) {
                                ArrayList<MusicInfo> alInfos = MusicDBManager.getMusicLimitList(context);
                                if (alInfos != null && alInfos.size() > 0) {
                                    for (MusicInfo info : alInfos) {
                                        if (info.songSourceType == SongSourceType.InnerMp3.getSeq() && info.title.equals(mp3Info.title)) {
                                            blSame = true;
                                            break;
                                        }
                                    }
                                }
                                blDb = alInfos == null || alInfos.isEmpty() || alInfos.get(0).songSourceType > 10;
                            }

                            musicInfo = MusicSelector.getStreamMusic(context, mp3Info, blDb || blSame);
                            if (musicInfo == null || Util.isNull(musicInfo.url)) {
                                musicInfo = MusicSelector.getMp3OrRingtone(context);
                            }
                        }
                    }
                } else if (mode == 1) {
                    musicInfo = MusicSelector.getMp3OrRingtone(context);
                    // Fallback modes set weatherCd to -1 on the chosen track.
                    if (musicInfo != null) musicInfo.weatherCd = -1;
                } else {
                    musicInfo = MusicSelector.getZzziRingtone(context);
                    if (musicInfo != null) musicInfo.weatherCd = -1;
                }

                // A task cancelled during selection returns null; AsyncTask then calls onCancelled
                // instead of onPostExecute.
                if (isCancelled()) {
                    return null;
                }
            } catch (Exception e) {
                ZZZILog.e("ZZZIMusicService", e);
                return null;
            }

            return musicInfo;
        }

        @Override
        protected void onPostExecute(Object obj) {
            applyResult((MusicInfo) obj);
        }

        /**
         * Runs on the main thread. It tests the musicInfo field, not result, to decide whether to
         * bump "alarm_count" and insert the track, storing the new row id in _id. A null field
         * stops playback and the service, and a null result then also shows a toast and stops
         * again.
         */
        protected void applyResult(MusicInfo result) {
            super.onPostExecute(result);
            ZZZILog.i("ZZZIMusicService", "onPostExecute");
            if (musicInfo != null) {
                PreferenceUtil util = PreferenceUtil.getInstance();
                int count = util.getInt(context, "alarm_count", 0);
                util.putInt(context, "alarm_count", count + 1);
                MusicDBAdapter adapter = new MusicDBAdapter(context);
                adapter.open();
                musicInfo._id = adapter.insertMusic(musicInfo);
                adapter.close();
            } else {
                ZZZILog.i("ZZZIMusicService", "mMusicInfo = null");
                stopPlayback();
                stopSelf();
            }

            if (this.isCancelled()) {
                ZZZILog.i("ZZZIMusicService", "onPostExecute task canceled!!!!!!!");
                stopPlayback();
                stopSelf();
                return;
            }

            if (result == null) {
                CommonToast.show(context, "음악 정보가 없습니다.");
                stopSelf();
                return;
            }

            // Broadcasts the chosen track to receivers before playback starts.
            Intent intent = new Intent("kr.dorsania.music_selected");
            intent.putExtra("music_info_extra", musicInfo);
            context.sendBroadcast(intent);

            musicPlayer = MusicPlayer.getInstance(context, musicInfo);

            // Only mode 0 sets an error listener. On a player error a mode 1 task picks a local
            // mp3 or ringtone, and this task sets no listener for modes 1 and 2.
            if (mode == 0) {
                musicPlayer.setMediaPlayerErrorListener(new MusicPlayer.MusicPlayerErrorListener() {
                    @Override
                    public void onError() {
                        selectTask = new MusicSelectTask(context);
                        selectTask.execute(new Integer[]{1});
                    }
                });
            }
            playAlarm();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            ZZZILog.i("ZZZIMusicService", "onCancelled task canceled!!!!!!!");
        }
    }
}
