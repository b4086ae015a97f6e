package com.caltenor.ai.mdisdk;

import android.util.Log;

/**
 * Logs messages for the SDK.
 *
 *
 * <p>Rule of thumb: <br>
 *     Use warning and lower log levels (debug, verbose) for messages you don't expect
 *     end users to see.</p>
 *
 *     > i.e. report(NetworkOnMainThreadException)
 *
 *     Use error for critical errors that the calling application should handle.
 *
 *     > i.e. report(OOM)
 *
 */
public class Logger {
    private static final String TAG = "AcmeDI";
    /**
     * Lower is more verbose: 1 enables debug, the default 3 logs errors only, and any value above
     * 3 silences all output.
     */
    public static int level = 3;

    /**
     * Enable logger with debug reporting level.
     * The level is not persisted; it returns to the default when the process restarts.
     */
    public static void enableDebugLog() {
        level = 1;
    }

    /**
     * Emits only when level is 1 or lower.
     */
    public static void debug(String message) {
        if (level > 1) {
            return;
        }

        Log.d(TAG, message);
    }

    public static void error(String message) {
        if (level > 3) {
            return;
        }

        Log.e(TAG, message);
    }

    public static void error(String message, Throwable exception) {
        if (level > 3) {
            return;
        }

        Log.e(TAG, message, exception);
    }
}
