/*
 * Wraps the system Vibrator for short taps, a fixed feedback pattern and cancellation. The
 * Vibrator is fetched once, from the first Context passed in, and cached in a static, so later
 * calls reuse it whatever context they pass. Each method null-checks it before use, and only
 * vibrateRotate also checks the user preference and hasVibrator.
 */
package kr.dorsania.common;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibratorUtil {
    /**
     * Filled lazily by getVibrator with double-checked locking; volatile makes the stored
     * reference visible to other threads.
     */
    private static volatile Vibrator cachedVibrator;

    /**
     * 진동 객체
     */
    public static Vibrator getVibrator(Context context) {
        if (cachedVibrator == null) {
            synchronized (VibratorUtil.class) {
                if (cachedVibrator == null) {
                    cachedVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                }
            }
        }
        return cachedVibrator;
    }

    /**
     * 진동중단
     */
    public static void cancel(Context context) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * 진동 : 40ms
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator != null) {
            vibrator.vibrate(40);
        }
    }

    /**
     * 진동 : 회전 시
     */
    public static void vibrateRotate(Context context) {
        // 진동 사용 설정
        boolean isVibratorDisabled = PreferenceUtil.getInstance().getBoolean(context, "zzzi_global_setting_vibrator", false);
        // A stored true means vibration is turned off; a missing key defaults to false, so
        // vibration stays on.
        if (!isVibratorDisabled) {
            Vibrator vibrator = getVibrator(context);
            if (vibrator != null) {
                if (vibrator.hasVibrator()) {
                    // API 26 and up use a one-shot VibrationEffect at default amplitude, and older
                    // versions use the ms overload; both run 30 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(30);
                    }
                }
            }
        }
    }

    /**
     * 진동 : 지정된 시간만큼
     *
     * @param miliSec 진동 시간
     */
    public static void vibrate(Context context, int miliSec) {
        Vibrator vibrator = getVibrator(context);

        if (vibrator != null) {
            vibrator.vibrate(miliSec);
        }

    }

    /**
     * 진동 : 진동패턴 : 마지막 호출 시
     */
    public static void vibrateFinalCall(Context context) {
        Vibrator vibrator = getVibrator(context);

        // Values alternate wait and on, in ms, starting with a wait: 80 ms, then three 260 ms
        // pulses with 260 ms gaps, an 830 ms pause, and three more pulses; about 3510 ms in all.
        long[] feedbackPattern = new long[]{80, 260,
                260, 260,
                260, 260,
                830, 260,
                260, 260,
                260, 260};

        if (vibrator != null) {
            vibrator.vibrate(feedbackPattern, -1); // 반복하지 않고 끝까지 재생함.
        }
    }
}
