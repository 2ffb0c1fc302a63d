package com.ralvivan.iot.support.utils;

/**
 * The argument check of {@link com.ralvivan.iot.support.util.Preconditions}, under this package's name.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkArgument(boolean expression, Object message) {
        // Throws IllegalArgumentException with String.valueOf(message) as its text.
        com.ralvivan.iot.support.util.Preconditions.checkArgument(expression, message);
    }
}
