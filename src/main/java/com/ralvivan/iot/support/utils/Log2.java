package com.ralvivan.iot.support.utils;

/**
 * The same log as {@link com.ralvivan.iot.support.util.Log2}, under the name this package's callers use.
 */
public final class Log2 {
    private Log2() {
    }

    public static boolean isEnabled() {
        return com.ralvivan.iot.support.util.Log2.isEnabled();
    }

    public static void log(String tag, Object... parts) {
        // Writes at debug level whatever isEnabled returns, so callers must check it themselves.
        com.ralvivan.iot.support.util.Log2.log(tag, parts);
    }
}
