/*
 * Logs throwables at error level under one tag, with their stack traces.
 */
package net.evlara.android.core.base.debug;

import android.util.Log;

public class ExceptionLog {

    private static final String TAG = "ExceptionLog";

    public static void logThrowable(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logError(String message, Object source, Exception e) {
        // A null source prints as "null: message", because null is concatenated as text.
        Log.e(TAG, (source == null ? null : source.getClass().getName()) + ": " + message, e);
    }
}
