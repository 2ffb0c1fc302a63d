/*
 * Guard helpers: each returns silently when the condition is true and otherwise throws
 * IllegalStateException or IllegalArgumentException.
 */
package com.ralvivan.iot.support.util;

/**
 * State and argument checks: a false condition throws, with the message when one is given.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object message) {
        if (!expression) {
            // String.valueOf turns a null message into the text "null" instead of failing, and any
            // other object's toString becomes the exception message.
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, Object message) {
        // Same message handling as the state check above, with the argument exception type.
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }
}
