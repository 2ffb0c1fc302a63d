package com.ralvivan.iot.core.shared;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named lock, re-entrant in the thread that holds it and exclusive between processes: inside the
 * process a ReentrantLock, across processes a lock on a file, taken when the thread's first hold
 * begins and dropped with its last. The system drops the file lock of a process that dies.
 */
public final class SharedLock {
    /**
     * Pause between tries on the file while another process holds it.
     */
    private static final long POLL_MS = 10;
    /**
     * One instance per path, guarded by the class monitor through at(). Two instances on one file
     * in this process would each open a channel, and the second tryLock would throw
     * OverlappingFileLockException.
     */
    private static final Map<String, SharedLock> LOCKS = new HashMap<>();

    private final ReentrantLock inner = new ReentrantLock();
    private final File file;
    /**
     * Non-null only while some thread holds inner. It is written only by that thread, on its first
     * hold and its last release.
     */
    private FileChannel channel;

    private SharedLock(File file) {
        this.file = file;
    }

    /**
     * The lock of this name in the Data2 region; one instance per name in a process.
     */
    public static SharedLock named(String name) {
        return at(Region.Data2.lockFile(name));
    }

    /**
     * Keyed by File.getPath(), so two spellings of one file give two instances.
     */
    static synchronized SharedLock at(File file) {
        SharedLock lock = LOCKS.get(file.getPath());
        if (lock == null) {
            lock = new SharedLock(file);
            LOCKS.put(file.getPath(), lock);
        }
        return lock;
    }

    /**
     * Waits for the lock; an interrupt does not end the wait and is kept on the thread.
     *
     * @return the calling thread's hold count, at least 1
     */
    public int lock() {
        try {
            return acquire(false);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int lockInterruptibly() throws InterruptedException {
        return acquire(true);
    }

    public void unlock() {
        if (!inner.isHeldByCurrentThread()) {
            throw new IllegalMonitorStateException(file.getName() + " is not held by this thread");
        }
        // Last hold: the channel is closed and cleared before inner is released. Clearing it after
        // the release could wipe the channel the next holder just opened.
        if (inner.getHoldCount() == 1) {
            try {
                channel.close();
            } catch (IOException e) {
                // closing gives the file lock back in any case
            }
            channel = null;
        }
        inner.unlock();
    }

    /**
     * Held by some thread of this process.
     */
    public boolean isHeldHere() {
        return inner.isLocked();
    }

    /**
     * Held by this process or by another one.
     */
    public boolean isHeldAnywhere() {
        if (!inner.tryLock()) {
            return true;
        }
        try {
            // The calling thread already held the lock, so this process has the file.
            if (inner.getHoldCount() > 1) {
                return true;
            }
            // A free file is locked by the probe for a moment and given back at once. The channel
            // field is not touched.
            FileChannel probe = tryFile();
            if (probe == null) {
                return true;
            }
            try {
                probe.close();
            } catch (IOException e) {
                // the probe lock goes with the channel
            }
            return false;
        } finally {
            inner.unlock();
        }
    }

    private int acquire(boolean interruptible) throws InterruptedException {
        if (interruptible) {
            inner.lockInterruptibly();
        } else {
            inner.lock();
        }
        // A re-entry needs no file try; the first hold keeps the file.
        if (inner.getHoldCount() > 1) {
            return inner.getHoldCount();
        }
        boolean interrupted = false;
        try {
            // In interruptible mode, an interrupt ends the wait through sleep. The finally block
            // then gives inner back.
            while ((channel = tryFile()) == null) {
                if (interruptible) {
                    Thread.sleep(POLL_MS);
                } else {
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
            return 1;
        } finally {
            // Null means the wait ended by an interrupt or by an IllegalStateException from
            // tryFile. The thread must not keep inner without the file.
            if (channel == null) {
                inner.unlock();
            }
            // The interrupt was swallowed during the wait and is put back for the caller.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * One try on the file; null while another process (or another class loader of this one) has it.
     * A pending interrupt would close the channel, so the flag is put aside during the try.
     */
    private FileChannel tryFile() {
        boolean interrupted = Thread.interrupted();
        FileChannel ch = null;
        try {
            // The folder may not exist yet. A failed mkdirs shows up as an IOException from open.
            file.getParentFile().mkdirs();
            ch = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // Null means another process holds the file.
            if (ch.tryLock() != null) {
                return ch;
            }
            ch.close();
            return null;
        } catch (OverlappingFileLockException e) {
            closeQuietly(ch);
            return null;
        } catch (ClosedByInterruptException e) {
            interrupted = true;
            return null;
        } catch (IOException e) {
            // Any other I/O failure is not waited out.
            closeQuietly(ch);
            throw new IllegalStateException("cannot lock " + file, e);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void closeQuietly(FileChannel ch) {
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException e) {
                // nothing held on it
            }
        }
    }
}
