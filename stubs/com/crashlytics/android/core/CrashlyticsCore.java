/*
 * Stand-in for Crashlytics crash reporting (a reporting service, not rebuilt here): logs only.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final CrashlyticsCore instance = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return instance;
    }

    public void log(int priority, String tag, String msg) {
        // Logcat only; real Crashlytics also keeps it for reports.
        Log.println(priority, tag, msg);
    }
}
