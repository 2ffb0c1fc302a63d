package com.ralvivan.iot.support.util;

/**
 * The state check of {@link Preconditions}, under the name its callers use.
 */
public final class Checks {
    private Checks() {
    }

    public static void checkState(boolean expression, Object message) {
        // Throws IllegalStateException with String.valueOf(message) as its text.
        Preconditions.checkState(expression, message);
    }
}
