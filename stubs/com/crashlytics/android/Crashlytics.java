/*
 * Stand-in for Crashlytics crash reporting (a reporting service, not rebuilt here): logs only.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        // Logs only; real Crashlytics records a non-fatal report.
        Log.e("Crashlytics", "logException", throwable);
    }
}
