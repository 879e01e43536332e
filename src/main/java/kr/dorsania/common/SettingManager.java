package kr.dorsania.common;

import android.content.Context;

/**
 * Global settings that are not a preference screen's own: the debug mode the screens read from
 * "zzzi_global_debug_mode".
 */
public class SettingManager {
    private static SettingManager instance;
    private final Context context;

    private SettingManager(Context context) {
        // Keeps the application context, so the singleton never holds a screen alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized SettingManager getInstance(Context context) {
        // The first caller's context is kept; contexts passed in later are ignored.
        if (instance == null) {
            instance = new SettingManager(context);
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        // The alarm screen reads this key. With it set, a snooze lasts 30 seconds instead of
        // minutes.
        PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_debug_mode", debugMode);
    }
}
