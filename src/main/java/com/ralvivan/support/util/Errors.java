/*
 * Turns a numeric C errno into readable text for messages: each Errno constant pairs one number
 * with its name and description, and describe looks a number up among them.
 */
package com.ralvivan.support.util;

/**
 * Error numbers of the C library, for messages.
 */
public final class Errors {

    private Errors() {
    }

    public enum Errno {
        EPERM(1, "Operation not permitted"),
        ENOENT(2, "No such file or directory"),
        EINTR(4, "Interrupted system call"),
        EIO(5, "I/O error"),
        EBADF(9, "Bad file descriptor"),
        EAGAIN(11, "Try again"),
        ENOMEM(12, "Out of memory"),
        EACCES(13, "Permission denied"),
        EBUSY(16, "Device or resource busy"),
        ENODEV(19, "No such device"),
        EINVAL(22, "Invalid argument"),
        ENOTTY(25, "Not a typewriter"),
        ENOSYS(38, "Function not implemented");

        private final int value;
        private final String text;

        Errno(int value, String text) {
            this.value = value;
            this.text = text;
        }

        /**
         * Package-private, so only code in this package can read a constant's number.
         */
        int value() {
            return value;
        }

        /**
         * For example "ENOENT(2) No such file or directory"; a number not listed gives "errno(n)".
         */
        public static String describe(int errno) {
            // Linear scan over every constant; the first one with an equal number gives the text,
            // for example describe(13) gives "EACCES(13) Permission denied".
            for (Errno e : values()) {
                if (e.value == errno) {
                    return e.name() + "(" + errno + ") " + e.text;
                }
            }
            // Fallback for any number not listed, such as 3, which gives "errno(3)"; zero and
            // negative numbers also end here.
            return "errno(" + errno + ")";
        }
    }
}
