/*
 * Writes to logcat under one tag.
 */
package net.evlara.android.core.common.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "evlara";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String format, Object... args) {
        // The format and args must match as String.format expects, or this call throws.
        Log.i(TAG, String.format(format, args));
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
