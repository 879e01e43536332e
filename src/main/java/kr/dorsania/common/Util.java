/*
 * Static helpers with no instance state, used for UI effects (cross-fades and alpha animations
 * that keep their end state), device queries (location, connectivity, locale, package, storage and
 * front task), string and URL tidying, and Hangul initial-consonant lookup. Most methods stand
 * alone. The shared pieces are the empty test isNull, which getAppUniqKey and getLocaleCountry
 * build on, and the app-wide unique key, which is generated once and then persisted through
 * PreferenceUtil. Location helpers prefer the network provider and fall back to GPS only for
 * cached fixes. Failures are logged through ZZZILog and turned into null, false or a no-op rather
 * than thrown.
 */
package kr.dorsania.common;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kr.dorsania.SongSourceType;
import kr.dorsania.model.MusicInfo;

import org.json.JSONObject;

public class Util {

    /**
     * Builds a two-layer cross-fade from resource ids via getDrawableArray and starts it at once;
     * layer 0 shows first and fades into layer 1 over millis, and a null ImageView makes the call
     * a no-op.
     */
    public static void startTransition(Context context, ImageView iv, int draw1, int draw2, int millis) {
        if (iv == null) {
            return;
        }

        TransitionDrawable transition = new TransitionDrawable(getDrawableArray(context, draw1, draw2));
        // With cross-fade on, the first layer fades out while the second fades in, instead of the
        // second being drawn over a still-opaque first.
        transition.setCrossFadeEnabled(true);

        iv.setImageDrawable(transition);
        transition.startTransition(millis);
    }

    /**
     * Same cross-fade, but with caller-built layers, going from the first layer to the second.
     */
    public static void startTransition(Context context, ImageView iv, Drawable[] das, int millis) {
        if (iv == null) {
            return;
        }

        TransitionDrawable transition = new TransitionDrawable(das);
        transition.setCrossFadeEnabled(true);

        iv.setImageDrawable(transition);
        transition.startTransition(millis);
    }

    /**
     * Order matters: index 0 is the starting image of a transition and index 1 the final one.
     */
    public static Drawable[] getDrawableArray(Context context, int drawable1, int drawable2) {
        Drawable[] drawables = new Drawable[2];
        drawables[0] = context.getResources().getDrawable(drawable1);
        drawables[1] = context.getResources().getDrawable(drawable2);
        return drawables;
    }

    /**
     * start alpha animation with given millis
     */
    public static void startAlphaAnimation(Context context, View view, int duration, boolean isFadeIn) {
        // Delegates with startOffset 0 and no listener.
        startAlphaAnimation(context, view, duration, 0, isFadeIn, null);
    }

    /**
     * start alpha animation with given millis
     */
    public static void startAlphaAnimation(Context context, View view, int duration, boolean isFadeIn, Animation.AnimationListener aniListener) {
        startAlphaAnimation(context, view, duration, 0, isFadeIn, aniListener);
    }

    /**
     * start alpha animation with given millis
     */
    public static void startAlphaAnimation(Context context, View view, int duration, int startOffset, boolean isFadeIn) {
        startAlphaAnimation(context, view, duration, startOffset, isFadeIn, null);
    }

    /**
     * start alpha animation with given millis
     */
    public static void startAlphaAnimation(Context context, View view, int duration, int startOffset, boolean isFadeIn,
                                           Animation.AnimationListener aniListener) {
        // The other int-offset overloads end here; a null view is a no-op, so the listener is
        // never called in that case.
        if (view == null) {
            return;
        }

        AlphaAnimation animation;
        if (isFadeIn) {
            animation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }

        animation.setDuration(duration);
        // Keeps the end alpha after the animation finishes; without it a faded-out view would snap
        // back to fully visible.
        animation.setFillAfter(true);
        // The offset delays the start in ms: offset 300 with duration 500 runs the fade from 300
        // to 800 ms after the call.
        animation.setStartOffset(startOffset);

        if (aniListener != null)
            animation.setAnimationListener(aniListener);

        view.startAnimation(animation);
    }

    /**
     * Starts from currentAlpha, so a fade interrupted partway can resume without a jump (0.4f
     * fading in goes 0.4 to 1.0); there is no start offset. An int in that argument position
     * selects the startOffset overload instead, so pass a float to reach this one.
     */
    public static void startAlphaAnimation(Context context, View view, int duration, float currentAlpha, boolean isFadeIn,
                                           Animation.AnimationListener aniListener) {
        if (view == null) {
            return;
        }

        AlphaAnimation animation;
        if (isFadeIn) {
            animation = new AlphaAnimation(currentAlpha, 1.0f);
        } else {
            animation = new AlphaAnimation(currentAlpha, 0.0f);
        }

        animation.setDuration(duration);
        animation.setFillAfter(true);

        if (aniListener != null)
            animation.setAnimationListener(aniListener);

        view.startAnimation(animation);
    }

    /**
     * Pins the drawn alpha with a zero-length animation held by fillAfter; a later startAnimation
     * on the view replaces it.
     */
    public static void setAlphaForView(View v, float alpha) {
        if (v == null) {
            return;
        }

        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    public static int dpToPx(Context context, float dp) {
        // applyDimension scales by display density and the int cast truncates: at density 1.5, 15
        // dp gives 22.5 and returns 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 위치정보는 GPS_provider 보다 정확도가 떨어지는 NETWORK_provider 를 이용한다.
     */
    public static void updateLocation(final Context context) {
        // The fix is only logged, never returned. Both requestLocationUpdates and CountDownTimer
        // post callbacks to the calling thread's Looper, so call this from a thread that has one,
        // such as the main thread.
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        ZZZILog.i("updateLocation", "network isProviderEnabled : " + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                ZZZILog.i("updateLocation", "onLocationChanged lat : " + location.getLatitude() + ", lon : " + location.getLongitude());
                // Removes itself after the first fix, so each call logs at most one location; the
                // timer's later removeUpdates then has nothing left to remove.
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                ZZZILog.i("updateLocation", "onStatusChanged status : " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                ZZZILog.i("updateLocation", "onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                ZZZILog.i("updateLocation", "onProviderDisabled");
            }
        };

        // Updates are requested only when the network provider is on and both fine and coarse
        // permissions are granted; otherwise nothing is requested, but the timer still runs. Min
        // time and distance of 0 ask for updates as often as they come.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        // Whether or not updates were requested, after 10 s the listener is removed, so it does
        // not stay registered when no fix arrives.
        final CountDownTimer timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                ZZZILog.e("updateLocation", "location request stopped");
                if (locationManager != null && locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }
            }
        };
        timer.start();
    }


    /**
     * Requests no new fix: returns the cached network fix, else the cached GPS one, else null, and
     * also null when there is no LocationManager. getBestProvider is only logged.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }

        Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        ZZZILog.v("LastKnownLocation", "best(for debug)", locationManager.getBestProvider(new Criteria(), true));

        ZZZILog.v("LastKnownLocation", "getLastKnownLocation() NETWORK time:", loc == null ? null : new Date(loc.getTime()));
        if (loc == null) {
            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            ZZZILog.v("LastKnownLocation", "getLastKnownLocation() GPS time:", loc == null ? null : new Date(loc.getTime()));
        }

        return loc;
    }

    public static String toHexString(byte[] bytes) {
        // Null gives null; an empty array gives "".
        if (bytes == null) return null;
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255, and single digits get a leading zero, so
            // each byte becomes two lowercase hex chars: {-1, 10} gives "ff0a".
            String hv = Integer.toHexString(0x00FF & b);
            if (hv.length() == 1) sb.append("0");
            sb.append(hv);
        }
        return sb.toString();
    }

    public static String urlencode(String html) {
        return urlencode(html, "utf-8");
    }

    /**
     * Form-style encoding, so a space becomes "+". Any exception, such as an unknown encoding
     * name, is logged and yields null, so callers must handle null.
     */
    public static String urlencode(String html, String encoding) {
        try {
            html = URLEncoder.encode(html, encoding);
        } catch (Exception e) {
            ZZZILog.e("Util.urlencode()", e);
            html = null;
        }
        return html;
    }

    public static boolean isNull(Object text) {
        return isNull(text, false);
    }

    public static boolean isNotNull(Object text) {
        return !isNull(text, false);
    }

    /**
     * Works on any object through toString. With isTrim, "  " counts as empty; without it, it does
     * not.
     */
    public static boolean isNull(Object text, boolean isTrim) {
        if (text == null)
            return true;
        return (isTrim ? text.toString().trim() : text.toString()).length() == 0;
    }

    public static int getStringIdentifier(Context context, String name) {
        // Looks up a resource of type "drawable" by name in this app's package; getIdentifier
        // returns 0 when none matches.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static String getLocaleCountry(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = manager.getSimCountryIso();

        // The SIM's country wins; when it is null or empty, for example with no SIM, the
        // configured locale's country is used.
        if (isNull(countryCode)) {
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        }
        return countryCode;
    }

    public static String getLocaleLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static boolean isLocaleKor(Context context) {
        // Only the language code is compared, so any Korean locale passes whatever its country.
        return (getLocaleLanguage(context).equalsIgnoreCase("ko"));
    }

    /**
     * Returns the manifest versionName, or null if the package lookup throws
     * NameNotFoundException.
     */
    public static String getVersion(Context context) {
        String version = null;
        try {
            PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = i.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Returns a directory used for storing temporary cache files, either on external storage
     * or the app's internal cache directory.
     */
    public static File prepareCacheDir(Context context, boolean isRequestExternal) {
        File cacheDir = null;
        if (isRequestExternal) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), ".zzzi_cache");
            // mkdir creates only this one level; the re-check turns a failed creation into a null
            // result.
            if (!cacheDir.exists()) cacheDir.mkdir();
            if (!cacheDir.exists()) cacheDir = null;
        } else {
            // A null context gives null here instead of throwing.
            if (context != null) {
                cacheDir = context.getCacheDir();
            }
        }
        return cacheDir;
    }

    /**
     * Preference key under which the generated unique key is stored.
     */
    static private final String kkey_unique = "zzzi_unique_key";

    /**
     * Synchronized on Util.class, so the read, check and store run as one step: two threads
     * calling at once in this process get the same key instead of each storing its own. Once
     * stored, the same value is returned until the preference is cleared.
     */
    static public synchronized String getAppUniqKey(Context c) {
        String result = PreferenceUtil.getInstance().getString(c, kkey_unique, null);
        if (isNull(result)) {
            String date = formatDate(new Date(), "yyyyMMddHHmmssSS");
            // Math.random() * 0xFFF gives 0 to 4094 after the cast, written in hex with no
            // padding, so the suffix is one to three chars: 0.5 gives 2047, which is "7ff". The
            // key is the timestamp followed by this suffix.
            String random = Integer.toHexString((int) (Math.random() * 0xFFF));
            result = date + random;
            ZZZILog.i("Util", "getAppUniqKey() generated ", result);
            PreferenceUtil.getInstance().putString(c, kkey_unique, result);
        }
        return result;
    }

    public static String formatDate(Date date, String pattern) {
        try {
            // Uses the default locale; a bad pattern, for instance, is logged and gives null.
            return new SimpleDateFormat(pattern).format(date);
        } catch (Exception e) {
            ZZZILog.e("Util", e);
        }
        return null;
    }

    /**
     * Wraps each element in single quotes and joins with commas, inserting elements as they are:
     * {"a", "b"} gives "'a','b'". A null or empty array gives "".
     */
    public static String getFilterString(String[] text) {
        if (text == null || text.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("'").append(text[0]).append("'");
        for (int i = 1; i < text.length; i++) {
            sb.append(",").append("'").append(text[i]).append("'");
        }

        return sb.toString();
    }

    public static String getJSONString(JSONObject jObj, String key) {
        // A missing key or JSON null gives null; any other value comes back as optString's string
        // form, so the number 5 gives "5".
        if (jObj.isNull(key)) return null;
        return jObj.optString(key);
    }

    /**
     * SD카드 Mount 여부 확인
     */
    public static boolean isExistSDCard(boolean isCheckWritable) {
        String state = Environment.getExternalStorageState();
        // Mounted always passes; read-only mounted passes only when isCheckWritable is false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (!isCheckWritable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 해당 어플리케이션의 설치 유무
     */
    public static final boolean isInstallApplication(Context context, String apppackage) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(apppackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Installed means getPackageInfo found the package; NameNotFoundException leaves info
        // null, which gives false.
        if (info == null) {
            return false;
        } else {
            return true;
        }
    }

    public static int fahrenheitToCelsius(int f) {
        // Integer maths truncates toward zero: 100 gives 340 / 9 = 37, and 0 gives -160 / 9 = -17.
        return 5 * (f - 32) / 9;
    }

    public static int celsiusToFahrenheit(int c) {
        // Truncates too: 37 gives 333 / 5 = 66, plus 32 = 98.
        return 9 * c / 5 + 32;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the Wi-Fi network type and needs it connected, not merely available.
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) return true;
        return false;
    }

    public static boolean is3GConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) return true;
        return false;
    }

    /**
     * Compares the package of the top activity in the front task with the package that handles the
     * home intent, and returns true only on a match. An empty task list or any exception gives
     * false.
     */
    public static boolean isHomeScreenOn(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        try {

            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
            if (list != null && list.size() > 0) {

                ActivityManager.RunningTaskInfo runningTaskInfo = list.get(0);
                ComponentName topActivity = runningTaskInfo.topActivity;
                ComponentName baseActivity = runningTaskInfo.baseActivity;

                // Resolve the home package for this device
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                PackageManager pm = context.getPackageManager();

                final ResolveInfo resolveInfo = pm.resolveActivity(startMain, PackageManager.MATCH_DEFAULT_ONLY);
                final String currentHomePackage = resolveInfo.activityInfo.packageName;

                ZZZILog.i("isHomeScreenOn", "thisActivity : " + context.getPackageName());
                ZZZILog.i("isHomeScreenOn", "baseActivity : " + baseActivity.getPackageName());
                ZZZILog.i("isHomeScreenOn", "topActivity : " + topActivity.getPackageName());
                ZZZILog.i("isHomeScreenOn", "currentHomePackage : " + currentHomePackage);

                final boolean isHomeActivity =
                        (topActivity != null && topActivity.getPackageName().equals(currentHomePackage));

                return isHomeActivity;

            }
        } catch (Exception e) {
            ZZZILog.e(e);
        }

        return false;
    }

    public static void startRawSound(Context context, int rawId) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Sound plays only in RINGER_MODE_NORMAL; vibrate and silent modes do nothing. The player
        // is not kept anywhere and is released by its own completion listener.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                MediaPlayer mp = MediaPlayer.create(context, rawId);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
        }
    }

    // 초성 받아오기
    private static String[] chosungs = {"ㄱ", "ㄱ", "ㄴ", "ㄷ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅂ", "ㅅ", "ㅅ", "ㅇ", "ㅈ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ"};

    /**
     * Only the first char is used, so an empty string throws StringIndexOutOfBoundsException.
     * Non-Hangul input is returned whole and unchanged.
     */
    public static String getChosung(String str) {
        char c = str.charAt(0);
        if (!isHangul(c))
            return str;
        // The quotient picks a chosungs entry: c = 44032 + 588 * 2 + 5 gives 2, which is "ㄴ". Jamo
        // chars, which isHangul also accepts, lie below 44032, so their index is negative and the
        // result is null.
        int index = (c - 44032) / 588;
        // 자모 등 완성형 음절 범위 밖의 문자
        if (index < 0 || index >= chosungs.length)
            return null;
        return chosungs[index];
    }

    /**
     * True for syllables and both jamo blocks, though getChosung maps only chars that give an
     * index of 0 to 18.
     */
    public static boolean isHangul(char c) {
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(c);
        return (Character.UnicodeBlock.HANGUL_SYLLABLES == unicodeBlock)
                || (Character.UnicodeBlock.HANGUL_JAMO == unicodeBlock)
                || (Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO == unicodeBlock);
    }

    public static boolean isValidUrl(String url) {
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith("http"))
            return true;
        else
            return false;
    }

    public static String correctUrl(String imgUrl) {

        if (!imgUrl.startsWith("http://") && imgUrl.startsWith("http:/")) {
            imgUrl = imgUrl.replace("http:/", "http://");
        }

        // Needs its own check because "https:/" does not start with "http:/".
        if (!imgUrl.startsWith("https://") && imgUrl.startsWith("https:/")) {
            imgUrl = imgUrl.replace("https:/", "https://");
        }

        return imgUrl;
    }

    public static MusicInfo convertSoundCloudImage500(MusicInfo musicInfo) {
        // Mutates and returns the same object. Only SoundCloud songs change, and every "large" in
        // the URL becomes "t500x500": "abc-large.jpg" becomes "abc-t500x500.jpg".
        if (musicInfo.albumArt != null && musicInfo.songSourceType == SongSourceType.SoundCloud.getSeq()) {
            musicInfo.albumArt = musicInfo.albumArt.replace("large","t500x500");
        }

        return musicInfo;
    }

    public static boolean isKitKatOrLater() {
        // Above JELLY_BEAN_MR2 means API 19 (KitKat) or above.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isLollipopOrLater() {
        // KITKAT_WATCH is API 20, so this means API 21 and up.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean isMarshmallowOrLater() {
        // LOLLIPOP_MR1 is API 22, so this means API 23 and up.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

}
