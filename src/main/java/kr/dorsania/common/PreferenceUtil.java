/*
 * Stores and reads typed values in the app's default SharedPreferences through one shared
 * instance. Each getter returns the stored value or the caller's default. Each putter, and remove,
 * writes through a fresh editor and applies it. Nothing is kept between calls: every call looks
 * the preferences up again from the given Context, so any Context of the app reaches the same
 * store.
 */
package kr.dorsania.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default SharedPreferences.
 */
public class PreferenceUtil {
    private static final PreferenceUtil instance = new PreferenceUtil();

    public static PreferenceUtil getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public void putBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory store at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
