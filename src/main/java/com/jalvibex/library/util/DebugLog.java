/*
 * Thin wrappers over android.util.Log at the debug, info, warn and error levels.
 */
package com.jalvibex.library.util;

import android.util.Log;

public class DebugLog {

    /**
     * The verbose flag is not read; every message goes to Log.d.
     */
    public static void debug(String tag, String message, boolean verbose) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
