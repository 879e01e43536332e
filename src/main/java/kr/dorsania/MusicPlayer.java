/*
 * Plays the chosen alarm song through one shared MediaPlayer, with a timed volume ramp and a
 * fallback ringtone. getInstance builds the single instance, and its configure step picks the
 * audio stream, volume ceiling, vibration and looping from preferences. playMusic then prepares
 * the source asynchronously and arms a 30-second timeout. An error, that timeout, or the end of a
 * non-repeating song all go through handleEvent, which swaps in the app ringtone. The player, the
 * AudioManager, both timers and the volume counters are static and shared by every path, and
 * stopMusic releases them and clears the instance so the next getInstance configures afresh.
 */
package kr.dorsania;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import kr.dorsania.common.CommonToast;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.VibratorUtil;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.model.MusicInfo;

public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

  // =======================================
  // Inner Class
  // =======================================
  public interface MusicPlayerErrorListener {
    public void onError();
  }

  public interface MusicPlayerCompletionListener {
    public void onComplete();
  }

  /**
   * Gives the reason for falling back to the ringtone; handleEvent uses it to choose labels,
   * broadcasts, and whether to start the ramp.
   */
  enum PlayerEvent
  {
    TIME_OUT, ERROR, END_MUSIC;
  }

  // =======================================
  // Static Variables
  // =======================================
  private volatile static MusicPlayer instance;
  /**
   * This one stream is used for both playback and volume changes, and configure sets it from the
   * alarm-type preference.
   */
  private static int streamType = AudioManager.STREAM_MUSIC;
  private static MediaPlayer mediaPlayer = null;
  private static AudioManager audioManager = null;
  /**
   * The ramp's ceiling; 5 is only a starting value, which configure replaces.
   */
  private static int maxVolume = 5;
  public final static int START_VOLUME = 2;
  /**
   * The next level the ramp will set; playMusic and resumeMusic reset it to START_VOLUME.
   */
  private static int currentVolume = START_VOLUME;
  /**
   * Both timer fields are null whenever nothing is scheduled, and the cancel helpers set them back
   * to null.
   */
  private static Timer volumeTimer = null;
  private static Timer timeoutTimer = null;

  // =======================================
  // Instance Variables
  // =======================================
  private Context context = null;
  private MusicInfo musicInfo = null;
  /**
   * When true, prepareSource repeats the song itself up to five plays.
   */
  private boolean looping = false;
  /**
   * A play counter shared by every repeating completion listener here, including the one
   * handleEvent installs.
   */
  private int completedLoops = 0;
  private MusicPlayerCompletionListener completionListener = null;
  private MusicPlayerErrorListener errorListener = null;

  // =======================================
  // Constructors
  // =======================================

  private MusicPlayer(final Context context, final MusicInfo musicInfo) {
    this.configure(context, musicInfo);
  }

  // =======================================
  // Public Methods
  // =======================================
  public static MusicPlayer getInstance(final Context context, final MusicInfo musicInfo) {

    // Double-checked locking on the volatile field means only the first call builds the player.
    // Later calls ignore their context and musicInfo until stopMusic clears instance.
    if (instance == null) {
      synchronized (MusicPlayer.class) {
        if (instance == null) {
          instance = new MusicPlayer(context, musicInfo);
        }
      }
    }
    return instance;
  }

  private void configure(final Context context, final MusicInfo musicInfo) {
    this.context = context;
    this.musicInfo = musicInfo;
    boolean isAlarmType = PreferenceUtil.getInstance().getBoolean(this.context, "zzzi_global_setting_alarm_type", false);

    if (isAlarmType) {
      streamType = AudioManager.STREAM_ALARM;
    }
    else {
      streamType = AudioManager.STREAM_MUSIC;
    }

    mediaPlayer = new MediaPlayer();
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The stream is set to currentVolume right away, before any sound, so playback begins at the
    // low starting level.
    audioManager.setStreamVolume(streamType, currentVolume, 0);
    maxVolume = audioManager.getStreamMaxVolume(streamType);

    // 사용자가 최대치를 수정해서 입력했다면, 사용자가 지정한 볼륨만큼만 해야 안전합니다.
    maxVolume = PreferenceUtil.getInstance().getInt(this.context, "zzzi_setting_max_volume", maxVolume);

    // ------------------------------------------------------------------------
    // 헤드셋이 연결되어 있으면 최대 볼륨을 절반으로 줄인다. (알람모드일경우 제외)
    // ------------------------------------------------------------------------
    if (!isAlarmType) {
      if (audioManager.isWiredHeadsetOn()) {
        // Integer halving, so a ceiling of 15 becomes 7.
        maxVolume /= 2;
      }
    }

    // ------------------------------------------------------------------------
    // 진동을 설정
    // ------------------------------------------------------------------------
    VibratorUtil.vibrate(this.context);

    // ------------------------------------------------------------------------
    // 반복 재생 설정
    // ------------------------------------------------------------------------
    looping = PreferenceUtil.getInstance().getBoolean(this.context, "zzzi_global_setting_music_loop", false);
  }

  /**
   * Must follow getInstance, which set musicInfo and the static player. Other players are paused
   * first, then the source is prepared asynchronously, and only then is a fresh timeout armed;
   * unless onPrepared or onError cancels it, the task switches to the ringtone.
   */
  public void playMusic() {

    // 볼륨을 시작값으로 되돌린다.
    currentVolume = START_VOLUME;

    // ------------------------------------------------------------------------
    // MusicInfo객체나 URL이 없을 경우 기본 벨소리를 사용한다
    // ------------------------------------------------------------------------
    if(musicInfo == null || musicInfo.url == null){
      musicInfo = MusicSelector.getZzziRingtone(context);
    }


    // Pause any other music player first
    {
      // Sends the pause command understood by the stock music service, so another player does not
      // play over this one.
      Intent i = new Intent("com.android.music.musicservicecommand");
      i.putExtra("command", "pause");
      context.sendBroadcast(i);
    }

    prepareSource(context, musicInfo);

    // Drops any earlier timeout so only one is pending.
    cancelTimeoutTimer();

    // Runs on the Timer's own thread, not on the main thread.
    TimerTask streamingTimeoutTask = new TimerTask() {
      public void run() {
        try {
          ZZZILog.e("MusicPlayer", "streaming time out");

          // 기본 벨소리로 바꿔서 재생한다.
          handleEvent(PlayerEvent.TIME_OUT);

          CrashlyticsCore.getInstance().log(10, "MusicPlayer", "Time out");

        } catch (Exception e) {
          ZZZILog.e("MusicPlayer", "final call 호출 실패");
        }
      }
    };

    timeoutTimer = new Timer();
    // If prepareSource hit an IOException, prepareAsync was never called, so this timeout is what
    // moves playback to the ringtone after 30000 ms.
    timeoutTimer.schedule(streamingTimeoutTask, 30000);
  }

  /**
   * Both timers are cancelled first so neither can restart sound after the release. The player is
   * then freed, vibration stopped and instance cleared, so the next getInstance call builds and
   * configures a new player.
   */
  public void stopMusic() {

    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer = null;
    }

    cancelVolumeTimer();

    try {
      if (mediaPlayer != null) {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
      }
    } catch (Exception e) {
      ZZZILog.e("MusicPlayer", e);
      mediaPlayer.release();
      mediaPlayer = null;
    }

    VibratorUtil.cancel(context);

    instance = null;
  }

  /**
   * Unlike stopMusic, this keeps the player and the instance, so resumeMusic continues from the
   * same position.
   */
  public void pauseMusic() {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer = null;
    }

    cancelVolumeTimer();

    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
    }
  }

  /**
   * The ramp starts over from START_VOLUME, not from the level reached before the pause.
   */
  public void resumeMusic() {
    if (mediaPlayer != null) {
      mediaPlayer.start();
    }
    //볼륨을 단계적으로 증가시킨다.
    currentVolume = START_VOLUME;
    startVolumeRamp();
  }

  // =======================================
  // Interface & Callback
  // =======================================
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Each error kind gets its own log line, Crashlytics entry and toast text, and all kinds then
    // share the fallback below.
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_UNKNOWN:{
        ZZZILog.e("onError", "MEDIA_ERROR_UNKNOWN, extra : " + extra);

        CrashlyticsCore.getInstance().log(10, "MusicPlayer", "MEDIA_ERROR_UNKNOWN, extra : " + extra);

        CommonToast.show(context, R.string.http_status_mediaplayer_unknown_error);
        break;
      }

      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:{
        ZZZILog.e("onError", "MEDIA_ERROR_SERVER_DIED, extra : " + extra);

        CrashlyticsCore.getInstance().log(10, "MusicPlayer", "MEDIA_ERROR_SERVER_DIED, extra : " + extra);

        CommonToast.show(context, R.string.http_status_network_error);
        break;
      }

      default:{
        ZZZILog.e("onError", "MEDIA_ERROR_DEFAULT, extra : " + extra);

        CrashlyticsCore.getInstance().log(10, "MusicPlayer", "MEDIA_ERROR_DEFAULT, extra : " + extra);

        CommonToast.show(context, R.string.http_status_mediaplayer_error);
        break;
      }
    }

    // The error ends the wait for onPrepared, so the TIME_OUT fallback is dropped with it.
    cancelTimeoutTimer();

    // 기본 벨소리로 바꿔서 재생한다.
    handleEvent(PlayerEvent.ERROR);

    // Returning true keeps MediaPlayer from also calling onCompletion, which would replace the
    // player just set up for ERROR.
    return true;
  }

  /**
   * Reached only for the player set up in prepareSource, since handleEvent installs its own
   * prepared listener. The timeout is cancelled first so the fallback cannot fire once playback
   * has begun.
   */
  @Override
  public void onPrepared(MediaPlayer mp) {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
    }

    mp.start();

    // ------------------------------------------------------------------------
    // 진동을 설정
    // ------------------------------------------------------------------------
    if (musicInfo != null && musicInfo.songSourceType == SongSourceType.ZZZIRingTone.getSeq()) {
      VibratorUtil.vibrateFinalCall(context);
    }

    // Receivers get the MusicInfo actually playing, which may be the ringtone chosen in playMusic.
    Intent intent = new Intent("kr.dorsania.music_prepared");
    intent.putExtra("music_info_extra", musicInfo);
    context.sendBroadcast(intent);

    // The level drops back to START_VOLUME just before the ramp, whose first tick runs at once.
    audioManager.setStreamVolume(streamType, START_VOLUME, 0);

    //시간차를 두고 볼륨을 증가시킨다.
    startVolumeRamp();
  }

  /**
   * Registered only when looping is off and the song is neither ringtone type. The finished song
   * is reported, then the ringtone takes over through END_MUSIC.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // 정상적으로 재생이 완료되었다고 알린다.
    Intent intent = new Intent("kr.dorsania.music_completed");
    context.sendBroadcast(intent);

    // 기본 벨소리로 바꿔서 재생한다.
    handleEvent(PlayerEvent.END_MUSIC);
  }

  public void setMediaPlayerCompletionListener(MusicPlayerCompletionListener listener) {
    this.completionListener = listener;
  }

  public void setMediaPlayerErrorListener(MusicPlayerErrorListener listener) {
    this.errorListener = listener;
  }

  /**
   * Does nothing when no timeout is scheduled. Otherwise purge drops cancelled tasks, and the
   * field returns to null so later null checks see no timer.
   */
  public void cancelTimeoutTimer() {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer.purge();
      timeoutTimer = null;
    }
  }

  /**
   * startVolumeRamp also calls this from inside the ramp's own task to end the ramp.
   */
  public void cancelVolumeTimer() {
    if (volumeTimer != null) {
      volumeTimer.cancel();
      volumeTimer.purge();
      volumeTimer = null;
    }
  }

  // =======================================
  // Private Methods
  // =======================================
  private void prepareSource(final Context context, final MusicInfo musicInfo) {

    // reset returns a reused player to the idle state that setDataSource requires. The listeners
    // are attached before prepareAsync so no callback is missed.
    try {
      if (mediaPlayer == null)
        mediaPlayer = new MediaPlayer();

      mediaPlayer.setOnErrorListener(this);
      mediaPlayer.setOnPreparedListener(this);

      mediaPlayer.reset();

      mediaPlayer.setDataSource(context, musicInfo.url);
      mediaPlayer.setAudioStreamType(streamType);
      // The completion listeners below do the repeating; native looping would never call them.
      mediaPlayer.setLooping(false);

      // Worked case: completedLoops starts at 0 and each end adds one. The fifth end reaches 5,
      // stops the player and sends the completed broadcast, so the song plays five times in all.
      if (looping)
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mediaPlayer) {
            if (++completedLoops >= 5) {
              mediaPlayer.stop();
              Intent intent = new Intent("kr.dorsania.music_completed");
              MusicPlayer.this.context.sendBroadcast(intent);
            } else {
              mediaPlayer.seekTo(0);
              mediaPlayer.start();
            }
          }
        });
      else {
        // Both ringtone types repeat up to 100 plays in the same way, and for the app ringtone the
        // vibration restarts with each repeat.
        if (musicInfo.songSourceType == SongSourceType.ZZZIRingTone.getSeq() || musicInfo.songSourceType == SongSourceType.InnerRingTone.getSeq()){
          mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
              if (++completedLoops >= 100) {
                mediaPlayer.stop();
                Intent intent = new Intent("kr.dorsania.music_completed");
                MusicPlayer.this.context.sendBroadcast(intent);
              } else {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();

                if (musicInfo != null && musicInfo.songSourceType == SongSourceType.ZZZIRingTone.getSeq()) {
                  VibratorUtil.cancel(context);
                  VibratorUtil.vibrateFinalCall(context);
                }
              }
            }
          });
        } else {
          mediaPlayer.setOnCompletionListener(this);
        }
      }

      // Returns at once; onPrepared or onError is called later.
      mediaPlayer.prepareAsync();

    } catch (IOException e) {
      // A failed setDataSource is only logged, and the player stays unprepared with no callback
      // coming from it.
      ZZZILog.e("MusicPlayer", "미디어 플레이어 오류 발생");
    }
  }

  /**
   * The shared fallback for TIME_OUT, ERROR and END_MUSIC stops and releases the current player. A
   * new player then plays the app ringtone, repeating up to 100 plays before calling stopMusic.
   */
  private void handleEvent(final PlayerEvent event) {

    if (mediaPlayer != null) {
      // stop throws in some player states, so the catch still releases the player.
      try {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
      } catch (Exception e) {
        Crashlytics.logException(e);
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }

    // musicInfo now points at the ringtone, so later broadcasts and labels refer to it.
    musicInfo = MusicSelector.getZzziRingtone(context);

    try {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setDataSource(context, musicInfo.url);
      mediaPlayer.setLooping(false);
      mediaPlayer.setAudioStreamType(streamType);

      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          if (++completedLoops >= 100) {
            stopMusic();
          } else {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();

            VibratorUtil.cancel(context);
            VibratorUtil.vibrateFinalCall(context);
          }
        }
      });

      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          mediaPlayer.start();

          if (event == PlayerEvent.TIME_OUT) {
            // The labels are written on the ringtone's MusicInfo before it is broadcast, so
            // receivers can show why the song changed.
            musicInfo.title = "TIME OUT!!!";
            musicInfo.artist = "TIME OUT!!!";
          }
          else if (event == PlayerEvent.ERROR) {
            musicInfo.title = "ERROR!!!";
            musicInfo.artist = "ERROR!!!";
          }

          // A completed broadcast goes out for every event; the error broadcast is added only for
          // TIME_OUT and ERROR.
          Intent intent = new Intent("kr.dorsania.music_completed");
          intent.putExtra("music_info_extra", musicInfo);
          context.sendBroadcast(intent);

          if (event == PlayerEvent.TIME_OUT || event == PlayerEvent.ERROR) {
            Intent errResultIntent = new Intent("kr.dorsania.music_error");
            errResultIntent.putExtra("music_info_extra", musicInfo);
            context.sendBroadcast(errResultIntent);
          }

          VibratorUtil.vibrateFinalCall(context);

          // Only TIME_OUT starts a ramp here, from wherever currentVolume stands; ERROR and
          // END_MUSIC start none.
          if (event == PlayerEvent.TIME_OUT) {
            startVolumeRamp();
          }
        }
      });

      mediaPlayer.prepareAsync();

      // The listener is told as soon as preparation is requested, before the ringtone actually
      // starts.
      if (this.completionListener != null) {
        this.completionListener.onComplete();
      }
    } catch (IOException e) {
      ZZZILog.e("MusicPlayer", "미디어 플레이어 오류 발생");
      // If even the ringtone cannot be loaded, everything is stopped and the instance cleared.
      stopMusic();
      Crashlytics.logException(e);
    }
  }

  /**
   * Reads the live system level of the stream, which can differ from currentVolume, the ramp's
   * next step.
   */
  public int getCurrentVolume() {
    return audioManager.getStreamVolume(streamType);
  }

  /**
   * Only one ramp runs at a time because any earlier one is cancelled first. With START_VOLUME 2
   * and maxVolume 7, ticks at 0, 10, 20, 30, 40 and 50 seconds set 2 through 7. currentVolume then
   * becomes 8, which exceeds 7, and the timer stops. If maxVolume is below 2, one tick sets 2 and
   * the ramp ends.
   */
  private void startVolumeRamp() {

    cancelVolumeTimer();

    TimerTask task = new TimerTask() {
      public void run() {
        try {
          audioManager.setStreamVolume(streamType, currentVolume, 0);

          Intent i = new Intent("kr.dorsania.music_auto_volume");
          i.putExtra("currentVolume", currentVolume);
          // Receivers get the level just set, before the counter moves on.
          context.sendBroadcast(i);

          ZZZILog.i("mVolumeTimer", "Current Volume : " + String.valueOf(currentVolume) + "/" + String.valueOf(maxVolume));

          currentVolume++;

          if (currentVolume > maxVolume) {
            cancelVolumeTimer();
          }
        } catch (Exception e) {

        }
      }
    };

    volumeTimer = new Timer();

    // 10초마다 볼륨을 한 단계씩 올린다.
    volumeTimer.schedule(task, 0, 10000);
  }
}
