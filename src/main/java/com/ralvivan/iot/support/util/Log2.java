package com.ralvivan.iot.support.util;

import android.util.Log;

/**
 * Log lines made of several parts, joined in order; thin over android.util.Log.
 */
public final class Log2 {
    private static final String TAG = "Log2";

    private Log2() {
    }

    /**
     * True while the platform log takes info lines (the default level), so callers can skip
     * building messages otherwise.
     */
    public static boolean isEnabled() {
        // Checks the fixed tag "Log2", not the tag a caller logs under.
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static boolean isLoggable() {
        return isEnabled();
    }

    public static void log(String tag, Object... parts) {
        // log and debug both write at debug level; print and info both write at info level.
        Log.d(tag, join(parts));
    }

    public static void print(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void debug(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void warn(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void error(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    public static void trace(String tag, Object... parts) {
        Log.v(tag, join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // No separator is added and null parts append as "null": ("id=", 7, null) gives
            // "id=7null".
            sb.append(part);
        }
        return sb.toString();
    }
}
