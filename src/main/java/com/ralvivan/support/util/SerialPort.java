package com.ralvivan.support.util;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Serial port types used by SerialPortOpener.
 */
public final class SerialPort {

    private SerialPort() {
    }

    /**
     * An open serial port handed out by a function that has one.
     */
    public interface Handle {
    }

    /**
     * Result of a select over serial port descriptors.
     */
    public static abstract class Selection {

        public enum Status {
            Succeed, Timeout, Failed
        }

        public abstract Status getStatus();

        public abstract FileDescriptor[] getReadable();

        public abstract FileDescriptor[] getWritable();

        public abstract FileDescriptor[] getExceptional();

        public abstract boolean hasReadable();

        public abstract boolean hasWritable();

        public abstract boolean hasExceptional();
    }

    /**
     * Device boundary: on the device these are the serial library's native calls (open, termios,
     * tcsetattr, tcflush, select, close). Native code cannot run here, so this is plain Java: the
     * baud rate table and the termios bit work are done for real, while every call that needs an
     * open descriptor fails as the C call would (-1, null) and leaves its errno for c(), so
     * SerialPortOpener reports "cannot open" cleanly.
     */
    public static final class NativeFunctions {

        /**
         * These are octal literals, so the leading 0 matters. CS8 equals CSIZE, so setting CS8
         * sets both size bits.
         */
        private static final int CBAUD = 0010017;
        private static final int CSIZE = 0000060;
        private static final int CS8 = 0000060;
        private static final int PARENB = 0000400;

        /**
         * Pairs of baud rate and speed code. From 57600 up the codes carry bit 0010000, which lies
         * inside CBAUD. A rate missing here has no code, so c(14400) is -1.
         */
        private static final int[][] BAUDRATES = {
                {0, 0}, {50, 1}, {75, 2}, {110, 3}, {134, 4}, {150, 5}, {200, 6}, {300, 7},
                {600, 8}, {1200, 9}, {1800, 10}, {2400, 11}, {4800, 12}, {9600, 13},
                {19200, 14}, {38400, 15}, {57600, 0010001}, {115200, 0010002},
                {230400, 0010003}, {460800, 0010004}, {500000, 0010005}, {576000, 0010006},
                {921600, 0010007}, {1000000, 0010010}, {1152000, 0010011}, {1500000, 0010012},
                {2000000, 0010013}, {2500000, 0010014}, {3000000, 0010015},
                {3500000, 0010016}, {4000000, 0010017}};

        /**
         * Kept per thread like C errno; it is 0 until a call on this thread fails.
         */
        private static final ThreadLocal<Integer> ERRNO = new ThreadLocal<Integer>() {
            @Override
            protected Integer initialValue() {
                return 0;
            }
        };

        private NativeFunctions() {
        }

        /**
         * Returns -1 so that a failing call can end with return fail(...).
         */
        private static int fail(Errors.Errno errno) {
            ERRNO.set(errno.value());
            return -1;
        }

        /**
         * errno of the last failed call on this thread.
         */
        static int c() {
            return ERRNO.get();
        }

        /**
         * The termios speed code of a baud rate, -1 if the rate has none.
         */
        static int c(int baudrate) {
            for (int[] pair : BAUDRATES) {
                if (pair[0] == baudrate) {
                    // For example, c(9600) is 13 and c(115200) is 0010002.
                    return pair[1];
                }
            }
            return -1;
        }

        /**
         * open(2): the descriptor, or -1.
         */
        static int a(String path, int flags) {
            // A missing path gives ENOENT and an existing one gives ENOSYS, so callers can tell
            // the two apart. No descriptor is ever returned.
            if (!new File(path).exists()) {
                return fail(Errors.Errno.ENOENT);
            }
            return fail(Errors.Errno.ENOSYS);
        }

        /**
         * tcgetattr: 0, or -1.
         */
        static int a(int fd, V0.Termios termios) {
            return fail(Errors.Errno.EBADF);
        }

        /**
         * tcsetattr: 0, or -1.
         */
        static int a(int fd, TcsetattrAction action, V0.Termios termios) {
            return fail(Errors.Errno.EBADF);
        }

        /**
         * tcflush with the given queue selector: 0, or -1.
         */
        static int b(int fd, int queue) {
            return fail(Errors.Errno.EBADF);
        }

        /**
         * close(2): 0, or -1.
         */
        static int a(int fd) {
            return fail(Errors.Errno.EBADF);
        }

        /**
         * cfmakeraw: raw mode, 8 data bits, no parity.
         */
        static void a(V0.Termios termios) {
            // IGNBRK BRKINT PARMRK ISTRIP INLCR IGNCR ICRNL IXON; OPOST; ECHO ECHONL ICANON ISIG IEXTEN
            termios.c_iflag &= ~(0000001 | 0000002 | 0000010 | 0000040 | 0000100 | 0000200 | 0000400 | 0002000);
            termios.c_oflag &= ~0000001;
            termios.c_lflag &= ~(0000010 | 0000100 | 0000002 | 0000001 | 0100000);
            // Clears parity; all the size bits are then set by CS8.
            termios.c_cflag &= ~(CSIZE | PARENB);
            termios.c_cflag |= CS8;
        }

        /**
         * cfsetispeed with a code from c(int); input and output speed share the CBAUD bits.
         */
        static void a(V0.Termios termios, int speedCode) {
            // Both setters write the same CBAUD bits, so the last call sets input and output speed
            // alike. Other c_cflag bits are kept: 0000075 (CS8 plus code 13) with code 0010002
            // becomes 0010062.
            termios.c_cflag = (termios.c_cflag & ~CBAUD) | speedCode;
        }

        /**
         * cfsetospeed with a code from c(int).
         */
        static void b(V0.Termios termios, int speedCode) {
            termios.c_cflag = (termios.c_cflag & ~CBAUD) | speedCode;
        }

        /**
         * Wraps a descriptor number; null when it cannot be wrapped.
         */
        static FileDescriptor b(int fd) {
            // Sets EBADF and returns null, so callers must check for null before use.
            fail(Errors.Errno.EBADF);
            return null;
        }

        /**
         * The descriptor number, -1 when it cannot be read.
         */
        static int a(FileDescriptor fd) {
            return fail(Errors.Errno.EBADF);
        }

        /**
         * select(2) over the descriptor numbers; fills result with the ready ones. The count of
         * ready descriptors, 0 on timeout, -1 on failure.
         */
        static int a(int[] readFds, int[] writeFds, int[] exceptionFds, long seconds, long nanos, int[][] result) {
            // Fails with ENOSYS and leaves result untouched, so a caller that sees -1 must not
            // read it.
            return fail(Errors.Errno.ENOSYS);
        }

        public enum TcsetattrAction {
            /**
             * TCSANOW
             */
            DEFAULT
        }

        public static final class V0 {
            private V0() {
            }

            public static final class Termios {
                /**
                 * The flag fields are plain ints, changed in place by the helpers above.
                 */
                public int c_iflag;
                public int c_oflag;
                public int c_cflag;
                public int c_lflag;
            }
        }
    }
}
