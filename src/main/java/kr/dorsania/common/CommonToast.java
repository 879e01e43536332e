/*
 * Every overload ends in the four-argument one, converting a resource id to its string first; that
 * method builds and shows a new Toast on each call.
 */
package kr.dorsania.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast unless a duration is given.
 */
public class CommonToast {
    public static void show(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
