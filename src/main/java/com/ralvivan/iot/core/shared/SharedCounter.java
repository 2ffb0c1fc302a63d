package com.ralvivan.iot.core.shared;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named counter in shared storage with one count per process: a line "pid count" each in one
 * file, replaced as a whole on every change, so a reader always sees a complete table. Changes
 * run under the counter's own {@link SharedLock}. Lines of processes that no longer run are left
 * out of every count and dropped on the next change.
 */
public final class SharedCounter {
    /**
     * Read once at class load; if /proc/self cannot be resolved the class fails to load.
     */
    private static final int PID = readPid();
    /**
     * Keyed by file path, so everyone in this process naming one counter shares one instance and
     * one lock object.
     */
    private static final Map<String, SharedCounter> COUNTERS = new HashMap<>();

    private final File file;
    private final SharedLock lock;

    private SharedCounter(File file) {
        this.file = file;
        this.lock = SharedLock.at(new File(file.getPath() + ".lock"));
    }

    public static synchronized SharedCounter of(Region region, String name) {
        File file = region.stateFile(name);
        SharedCounter counter = COUNTERS.get(file.getPath());
        if (counter == null) {
            counter = new SharedCounter(file);
            COUNTERS.put(file.getPath(), counter);
        }
        return counter;
    }

    /**
     * @return the calling thread's hold count of the counter's lock
     */
    public int lock() {
        return lock.lock();
    }

    public int lockInterruptibly() throws InterruptedException {
        return lock.lockInterruptibly();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * This process's count.
     */
    public int localCount() {
        Integer count = read().get(PID);
        return count == null ? 0 : count;
    }

    /**
     * The counts of all processes added up.
     */
    public int globalCount() {
        int sum = 0;
        for (int count : read().values()) {
            sum += count;
        }
        return sum;
    }

    /**
     * The counts of the other processes added up.
     */
    public int othersCount() {
        // read() returns a fresh map, so removing this process here changes nothing stored.
        Map<Integer, Integer> table = read();
        table.remove(PID);
        int sum = 0;
        for (int count : table.values()) {
            sum += count;
        }
        return sum;
    }

    /**
     * How many processes have a count above 0.
     */
    public int holderCount() {
        int holders = 0;
        for (int count : read().values()) {
            if (count > 0) {
                holders++;
            }
        }
        return holders;
    }

    public void increase() {
        lock();
        try {
            // Read and write both happen under the lock, so two processes increasing at once each
            // add one.
            setLocal(localCount() + 1);
        } finally {
            unlock();
        }
    }

    public void increaseInterruptibly() throws InterruptedException {
        lockInterruptibly();
        try {
            setLocal(localCount() + 1);
        } finally {
            unlock();
        }
    }

    /**
     * Takes one count of this process back; throws when it has none.
     */
    public void decrease() {
        lock();
        try {
            decreaseLocked();
        } finally {
            unlock();
        }
    }

    public void decreaseInterruptibly() throws InterruptedException {
        lockInterruptibly();
        try {
            decreaseLocked();
        } finally {
            unlock();
        }
    }

    /**
     * Sets this process's count.
     */
    public void set(int count) {
        lock();
        try {
            setLocal(count);
        } finally {
            unlock();
        }
    }

    /**
     * Callers hold the lock, so the check and the write see the same table.
     */
    private void decreaseLocked() {
        int local = localCount();
        if (local <= 0) {
            throw new IllegalStateException(file.getName() + " has no count in this process");
        }
        setLocal(local - 1);
    }

    private void setLocal(int count) {
        Map<Integer, Integer> table = read();
        // Example: with lines "120 2" and "345 1" in process 120, two decreases leave only "345
        // 1".
        if (count == 0) {
            table.remove(PID);
        } else {
            table.put(PID, count);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : table.entrySet()) {
            sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        }
        // One .tmp name serves every process; only the lock holder writes it, then renames it over
        // the table in one step.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + tmp, e);
        }
        if (!tmp.renameTo(file)) {
            throw new IllegalStateException("cannot replace " + file);
        }
    }

    /**
     * The counts of the processes that still run (found in the process table), by process id.
     */
    private Map<Integer, Integer> read() {
        // A linked map keeps file order, so a rewrite keeps lines in place and adds a new process
        // at the end.
        Map<Integer, Integer> table = new LinkedHashMap<>();
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        } catch (NoSuchFileException e) {
            return table;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        // Blank lines and lines without exactly two fields are skipped; a non-numeric field throws
        // NumberFormatException.
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split(" ");
            if (parts.length == 2) {
                int pid = Integer.parseInt(parts[0]);
                // Example: lines "120 2" and "345 1" read by process 120 after 345 exited give
                // localCount 2, globalCount 2, othersCount 0.
                if (pid == PID || new File("/proc/" + pid).exists()) {
                    table.put(pid, Integer.parseInt(parts[1]));
                }
            }
        }
        return table;
    }

    private static int readPid() {
        try {
            // /proc/self links to the directory named by this process's id, so its canonical name
            // is that id.
            return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        } catch (IOException | NumberFormatException e) {
            throw new IllegalStateException("no process id", e);
        }
    }
}
