/*
 * Opens serial ports through native calls, edits their termios settings and waits on sets of
 * descriptors. openWithOptions gets a code for the baud rate, opens the path and reads a termios
 * structure. TermiosConfigurator then changes the data-bit, parity and stop-bit bits of c_cflag,
 * and the baud code is stored before the structure is applied and the integer descriptor is
 * wrapped in a FileDescriptor. After the open, each failure hands the integer to
 * NativeFunctions.a(int) before throwing. select turns FileDescriptor arrays into int arrays and
 * calls native code. It maps the returned integers back through one map per set into a
 * SelectResult, whose arrays can be read only when the status is Succeed.
 */
package com.ralvivan.support.util;

import com.ralvivan.iot.support.log.Log2;
import com.ralvivan.support.util.SerialPort.NativeFunctions;
import com.ralvivan.support.util.SerialPort.Selection.Status;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SerialPortOpener {

    private static final String TAG = "SerialPortImpl";

    /**
     * Only rewrites bits of c_cflag in the Termios it wraps and makes no native call, so its edits
     * matter only once openWithOptions applies that same structure.
     */
    public final static class TermiosConfigurator {

        public enum StopBits {
            StopBits1, StopBits2;

            /**
             * Bit 6 (0x40) is set for StopBits2 and cleared for StopBits1.
             */
            private static final int STOP_BITS_FLAG = 1 << 6;
        }

        public enum Parity {
            Non, Odd, Event, Mark, Space;

            /**
             * Bit 8 (0x100) is set for every parity except Non; bits 9 (0x200) and 30 (0x40000000)
             * combine with it to pick the other modes, as setParity shows.
             */
            private static final int PARITY_ENABLE_FLAG = 1 << 8;
            private static final int PARITY_ODD_FLAG = 1 << 9;
            private static final int MARK_SPACE_FLAG = 1 << 30;
        }

        public enum DataBits {
            CSize5, CSize6, CSize7, CSize8;

            /**
             * The size values all lie inside the two bits of 0x30, so setDataBits must clear the
             * mask before ORing; otherwise going from CSize8 (0x30) to CSize6 (0x10) would leave
             * 0x30.
             */
            private static final int CSIZE_MASK = 0x30;//11 00 0000
            private static final int CS5_FLAG = 0x00;//0
            private static final int CS6_FLAG = 0x10;//1 00 0000
            private static final int CS7_FLAG = 0x20;//10 00 0000
            private static final int CS8_FLAG = 0x30;//11 00 0000
        }

        private final NativeFunctions.V0.Termios termios;

        /**
         * Rejecting null here lets every setter write termios.c_cflag without its own check.
         */
        TermiosConfigurator(final NativeFunctions.V0.Termios termios) {
            if (null == termios) {
                throw new NullPointerException();
            }
            this.termios = termios;
        }

        /**
         * Each case clears bits 4 and 5 and then ORs in its pattern, leaving other bits alone; for
         * example, with CSize7, c_cflag 0x3F becomes 0x0F and then 0x2F. A null argument throws
         * NullPointerException at the switch.
         */
        void setDataBits(DataBits dataBits) {
            switch (dataBits) {
                case CSize5:
                    termios.c_cflag &= ~DataBits.CSIZE_MASK;
                    termios.c_cflag |= DataBits.CS5_FLAG;
                    break;
                case CSize6:
                    termios.c_cflag &= ~DataBits.CSIZE_MASK;
                    termios.c_cflag |= DataBits.CS6_FLAG;
                    break;
                case CSize7:
                    termios.c_cflag &= ~DataBits.CSIZE_MASK;
                    termios.c_cflag |= DataBits.CS7_FLAG;
                    break;
                case CSize8:
                    termios.c_cflag &= ~DataBits.CSIZE_MASK;
                    termios.c_cflag |= DataBits.CS8_FLAG;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        void setParity(Parity parity) {

            // All three parity bits are cleared first so a previous mode can't leak through;
            // without this, switching from Mark to Odd would keep bit 30 set.
            termios.c_cflag &= ~Parity.PARITY_ENABLE_FLAG;
            termios.c_cflag &= ~Parity.PARITY_ODD_FLAG;
            termios.c_cflag &= ~Parity.MARK_SPACE_FLAG;

            // Resulting bits: Non none, Event 0x100, Odd 0x300, Space 0x40000100, Mark 0x40000300.
            switch (parity) {
                case Mark:
                    termios.c_cflag |= (Parity.PARITY_ENABLE_FLAG | Parity.PARITY_ODD_FLAG | Parity.MARK_SPACE_FLAG);
                    break;
                case Non:
                    break;
                case Event:
                    termios.c_cflag |= Parity.PARITY_ENABLE_FLAG;
                    break;
                case Odd:
                    termios.c_cflag |= (Parity.PARITY_ENABLE_FLAG | Parity.PARITY_ODD_FLAG);
                    break;
                case Space:
                    termios.c_cflag |= (Parity.PARITY_ENABLE_FLAG | Parity.MARK_SPACE_FLAG);
                    break;
                default:
                    throw new IllegalArgumentException();
            }

        }

        /**
         * Touches only bit 6; the data-bit and parity bits keep their values.
         */
        void setStopBits(StopBits bits) {
            switch (bits) {
                case StopBits1:
                    termios.c_cflag &= ~StopBits.STOP_BITS_FLAG;
                    break;
                case StopBits2:
                    termios.c_cflag |= StopBits.STOP_BITS_FLAG;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Immutable outcome of select; after construction none of its three arrays is null.
     */
    static final class SelectResult extends SerialPort.Selection {

        /**
         * Shared zero-length array used whenever a set is null.
         */
        private static final FileDescriptor[] EMPTY = new FileDescriptor[]{};

        // 将底层select返回值映射为结果状态
        private static class ResultCodeMapper {
            /**
             * A positive count maps to Succeed, zero to Timeout and any negative value to Failed;
             * for example 2 gives Succeed and -1 gives Failed.
             */
            public static final Status toStatus(int libReturnCode) {
                if (0 < libReturnCode) {
                    return Status.Succeed;
                } else if (0 == libReturnCode) {
                    return Status.Timeout;
                } else {
                    return Status.Failed;
                }
            }
        }

        private final Status status;
        private final FileDescriptor[] readable;
        private final FileDescriptor[] writable;
        private final FileDescriptor[] exceptional;

        /**
         * A null status throws NullPointerException; null arrays are replaced with EMPTY, so the
         * has* methods in effect only test lengths.
         */
        private SelectResult(Status status, FileDescriptor[] readable, FileDescriptor[] writable, FileDescriptor[] exceptional) {
            if (null == status) {
                throw new NullPointerException();
            }
            this.status = status;
            this.readable = (null == readable) ? EMPTY : readable;
            this.writable = (null == writable) ? EMPTY : writable;
            this.exceptional = (null == exceptional) ? EMPTY : exceptional;
        }

        @Override
        public Status getStatus() {
            return this.status;
        }

        @Override
        public FileDescriptor[] getReadable() {
            // Every array getter and has* method throws IllegalStateException unless the status is
            // Succeed, so callers must test getStatus first. The copy is shallow: the array is
            // new, but its FileDescriptor objects are the stored ones.
            if (Status.Succeed != this.status) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                return this.readable.clone();
            }
        }

        @Override
        public FileDescriptor[] getWritable() {
            if (Status.Succeed != this.status) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                return this.writable.clone();
            }
        }

        @Override
        public FileDescriptor[] getExceptional() {
            if (Status.Succeed != this.status) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                return this.exceptional.clone();
            }
        }

        @Override
        public boolean hasReadable() {
            if (Status.Succeed != this.status) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                return (null != readable && 0 != readable.length);
            }
        }

        @Override
        public boolean hasWritable() {
            if (Status.Succeed != this.status) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                return (null != writable && 0 != writable.length);
            }
        }

        @Override
        public boolean hasExceptional() {
            if (Status.Succeed != this.status) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                return (null != exceptional && 0 != exceptional.length);
            }
        }
    }

    /**
     * Passes null for data bits, parity and stop bits, so TermiosConfigurator is never built and
     * those c_cflag bits stay as the native calls leave them.
     */
    static FileDescriptor open(final String portPath, final int baudrate, int flags) throws IOException, IllegalStateException {
        return SerialPortOpener.openWithOptions(portPath, baudrate, flags, null, null, null);
    }

    /**
     * A null baudrate skips the code check, while a non-null one whose code is -1 throws
     * IllegalArgumentException before the open. A null wrapper hands the integer to
     * NativeFunctions.a(int) and throws IllegalStateException.
     */
    private FileDescriptor openFallback(final String portPath, final Integer baudrate, final int flags, final TermiosConfigurator.DataBits dataBits, final TermiosConfigurator.Parity parity, final TermiosConfigurator.StopBits stopBits) throws IOException, IllegalStateException {

		/* ### 1.配置启动选项 ### */
        {
            final int baudrateLibCode;
            if (null != baudrate) {
                baudrateLibCode = NativeFunctions.c(baudrate);
                if (-1 == baudrateLibCode) {
                    throw new IllegalArgumentException();
                }
            }
        }

		/* ### 2.打开串口 ### */
        final int fd;
        if (-1 == (fd = NativeFunctions.a(portPath, flags))) {
            throw new IOException("无法打开串口");
        }

        // ### 5.封装通信文件描述符 ###
        final FileDescriptor mFileDescriptor;
        if (null == (mFileDescriptor = NativeFunctions.b(fd))) {
            NativeFunctions.a(fd);
            throw new IllegalStateException("串口无法被封装");
        }

        return mFileDescriptor;
    }

    static FileDescriptor openWithOptions(final String portPath, final int baudrate, int flags, final TermiosConfigurator.DataBits dataBits, final TermiosConfigurator.Parity parity, final TermiosConfigurator.StopBits stopBits) throws IOException, IllegalStateException {

		/* ### 1.获取定制库参数 ### */
        final int baudrateLibCode;
        // A -1 code throws IllegalArgumentException before anything is opened, so there is no
        // descriptor to hand back.
        if (-1 != (baudrateLibCode = NativeFunctions.c(baudrate))) {
        } else {
            throw new IllegalArgumentException();
        }

		/* ### 2.打开串口 ### */
        final int fd;
        // On -1 the message joins the path with Errors.Errno.describe of a native value. It is
        // logged only when Log2 is enabled, but it always goes into the IOException.
        if (-1 == (fd = NativeFunctions.a(portPath, flags))) {
            if (Log2.isEnabled()) {
                Log2.log(TAG, "无法打开串口:", portPath, " errono:", Errors.Errno.describe(NativeFunctions.c()));
            }
            throw new IOException("无法打开串口:" + portPath + " errono:" + Errors.Errno.describe(NativeFunctions.c()));
        }

		/* ### 4.应用启动选项 ### */
        /* * 4.1.1 读取旧termios */
        final NativeFunctions.V0.Termios ot = new NativeFunctions.V0.Termios();
        // A nonzero result gives the integer descriptor to NativeFunctions.a(int), the same call
        // close() reaches, before throwing; every later failure in this method does the same.
        if (0 != NativeFunctions.a(fd, ot)) {
            NativeFunctions.a(fd);
            throw new IOException("无法对串口:" + portPath + " 执行tcgetattr:错误码为：" + Errors.Errno.describe(NativeFunctions.c()));
        }
        /* * 4.1.2 配置新termios */
        NativeFunctions.a(ot);

        // 4.2 应用其他选项
                /* * 4.2.1 配置数据位 校验位 停止位 */
        if (null != dataBits || null != stopBits || null != parity) {
            // Built only when at least one option is non-null, and each null option leaves its
            // bits unchanged. These edits come after NativeFunctions.a(ot) and before the baud
            // code is stored and the structure applied.
            final TermiosConfigurator tc = new TermiosConfigurator(ot);
            if (null != dataBits) {
                tc.setDataBits(dataBits);
            }
            if (null != parity) {
                tc.setParity(parity);
            }
            if (null != stopBits) {
                tc.setStopBits(stopBits);
            }
        }

		/* ### 5.配置选项 ### */
        // 5.1 配置波特率
        NativeFunctions.a(ot, baudrateLibCode);
        NativeFunctions.b(ot, baudrateLibCode);

        // 5.2 配置基础模式
        NativeFunctions.b(fd, 0);
                    /* 应用配置 */
        if (0 != NativeFunctions.a(fd, NativeFunctions.TcsetattrAction.DEFAULT, ot)) {
            // Reached when applying ot with TcsetattrAction.DEFAULT returns nonzero; the
            // descriptor is handed back and IOException carries the errno description.
            NativeFunctions.a(fd);
            throw new IOException("无法对串口:" + portPath + " 执行tcsetattr:错误码为：" + Errors.Errno.describe(NativeFunctions.c()));
        }
        NativeFunctions.b(fd, 2);

        // 6.封装文件为FileDescriptor并返回
        final FileDescriptor mFileDescriptor;
        // A null wrapper throws IllegalStateException, which is unchecked, so callers that catch
        // only IOException won't catch it.
        if (null == (mFileDescriptor = NativeFunctions.b(fd))) {
            NativeFunctions.a(fd);
            throw new IllegalStateException("串口无法被封装");
        }

        return mFileDescriptor;
    }

    /**
     * A null or invalid descriptor is ignored; otherwise its integer value is extracted and passed
     * to NativeFunctions.a(int).
     */
    static void close(FileDescriptor port) {
        if (null != port && port.valid()) {
            // 关闭串口文件描述符
            NativeFunctions.a(NativeFunctions.a(port));
        }
    }

    /**
     * 采用与系统相同的检测方法检测串口状态
     */
    static SelectResult select(final FileDescriptor[] readFds, final FileDescriptor[] writeFds, final FileDescriptor[] exceptionFds, final long second_timeout, final long nanos_timeout) {

        // 1.封装参数
        final Map<Integer, FileDescriptor> readMap = new HashMap<>();
        // The maps are keyed by integer value so that the ints the native call returns can be
        // turned back into the caller's FileDescriptor objects. Each set has its own map, so one
        // descriptor may appear in several sets, but a repeat within one set throws
        // IllegalArgumentException.
        final Map<Integer, FileDescriptor> writeMap = new HashMap<>();
        final Map<Integer, FileDescriptor> exceptionMap = new HashMap<>();
        if (null != readFds && 0 < readFds.length) {
            for (FileDescriptor fd : readFds) {
                // A null or invalid read descriptor throws IllegalArgumentException before
                // anything reaches native code.
                if (null == fd || !fd.valid()) {
                    throw new IllegalArgumentException();
                }
                int fdv;
                if (readMap.containsKey(fdv = NativeFunctions.a(fd))) {
                    throw new IllegalArgumentException();
                }
                readMap.put(fdv, fd);
            }
        }
        if (null != writeFds && 0 < writeFds.length) {
            for (FileDescriptor fd : writeFds) {
                if (!fd.valid()) {
                    throw new IllegalArgumentException();
                }
                int fdv;
                if (writeMap.containsKey(fdv = NativeFunctions.a(fd))) {
                    throw new IllegalArgumentException();
                }
                writeMap.put(fdv, fd);
            }
        }
        if (null != exceptionFds && 0 < exceptionFds.length) {
            for (FileDescriptor fd : exceptionFds) {
                if (!fd.valid()) {
                    throw new IllegalArgumentException();
                }
                int fdv;
                if (exceptionMap.containsKey(fdv = NativeFunctions.a(fd))) {
                    throw new IllegalArgumentException();
                }
                exceptionMap.put(fdv, fd);
            }
        }

        // 2.重新组织参数

        final int[] readLibFds;
        final int[] writeLibFds;
        final int[] exceptionLibFds;
        // An empty set becomes null rather than a zero-length array. HashMap key order is
        // unspecified, so descriptors 5 and 9 may be sent as {5, 9} or {9, 5}; results are matched
        // back by value, not by position.
        if (!readMap.isEmpty()) {
            final Integer[] libFdsT = readMap.keySet().toArray(new Integer[]{});
            readLibFds = new int[libFdsT.length];
            for (int i = 0; i < libFdsT.length; i++) {
                readLibFds[i] = libFdsT[i];
            }
        } else {
            readLibFds = null;
        }

        if (!writeMap.isEmpty()) {
            final Integer[] libFdsT = writeMap.keySet().toArray(new Integer[]{});
            writeLibFds = new int[libFdsT.length];
            for (int i = 0; i < libFdsT.length; i++) {
                writeLibFds[i] = libFdsT[i];
            }
        } else {
            writeLibFds = null;
        }

        if (!exceptionMap.isEmpty()) {
            final Integer[] libFdsT = exceptionMap.keySet().toArray(new Integer[]{});
            exceptionLibFds = new int[libFdsT.length];
            for (int i = 0; i < libFdsT.length; i++) {
                exceptionLibFds[i] = libFdsT[i];
            }
        } else {
            exceptionLibFds = null;
        }

        // 3.执行操作
        final int resultCode;
        // Slots 0, 1 and 2 hold the ready integers for the read, write and exception sets, as the
        // code below reads them.
        final int[][] libResult = new int[3][];

        resultCode = NativeFunctions.a(readLibFds, writeLibFds, exceptionLibFds, second_timeout, nanos_timeout, libResult);


        // Zero or a negative code returns a result with no arrays: 0 gives Timeout and a negative
        // value gives Failed, and the array getters then throw.
        if (0 >= resultCode) {
            return new SelectResult(SelectResult.ResultCodeMapper.toStatus(resultCode), null, null, null);
        } else {
            final FileDescriptor[] readable;
            // A null or empty slot leaves the array null, which the constructor turns into EMPTY.
            // Each returned integer is looked up in its own map, and an integer not present there
            // becomes a null element.
            if (null == libResult[0] || 0 >= libResult[0].length) {
                readable = null;
            } else {
                final int len;
                readable = new FileDescriptor[len = libResult[0].length];
                for (int i = 0; i < len; i++) {
                    readable[i] = readMap.get(libResult[0][i]);
                }
            }
            final FileDescriptor[] writable;
            if (null == libResult[1] || 0 >= libResult[1].length) {
                writable = null;
            } else {
                final int len;
                writable = new FileDescriptor[len = libResult[1].length];
                for (int i = 0; i < len; i++) {
                    writable[i] = writeMap.get(libResult[1][i]);
                }
            }
            final FileDescriptor[] exceptional;
            if (null == libResult[2] || 0 >= libResult[2].length) {
                exceptional = null;
            } else {
                final int len;
                exceptional = new FileDescriptor[len = libResult[2].length];
                for (int i = 0; i < len; i++) {
                    exceptional[i] = exceptionMap.get(libResult[2][i]);
                }
            }
            // resultCode is positive on this path, so the status here is always Succeed.
            return new SelectResult(SelectResult.ResultCodeMapper.toStatus(resultCode), readable, writable, exceptional);
        }
    }
}
