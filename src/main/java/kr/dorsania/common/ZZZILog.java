package kr.dorsania.common;

import android.util.Log;

/**
 * The app's log. A call gives a message, or a tag and the parts of a message; a Throwable among
 * the parts is logged with its stack trace.
 */
public class ZZZILog {
    private static final String TAG = "ZZZI";

    public static void e(Object msg) {
        // Any single argument lands here, even a String, because Java prefers the overload without
        // varargs. A custom tag needs at least two arguments.
        e(TAG, msg);
    }

    public static void e(String tag, Object... msgs) {
        log(Log.ERROR, tag, msgs);
    }

    public static void i(Object msg) {
        i(TAG, msg);
    }

    public static void i(String tag, Object... msgs) {
        log(Log.INFO, tag, msgs);
    }

    public static void d(String tag, Object... msgs) {
        log(Log.DEBUG, tag, msgs);
    }

    public static void v(String tag, Object... msgs) {
        log(Log.VERBOSE, tag, msgs);
    }

    private static void log(int priority, String tag, Object[] msgs) {
        StringBuilder sb = new StringBuilder();
        for (Object msg : msgs) {
            // Parts are joined with no separator, so callers add their own spaces. A null part
            // prints "null".
            sb.append(msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : String.valueOf(msg));
        }
        // println takes the priority as a value, so one method serves every level.
        Log.println(priority, tag, sb.toString());
    }
}
