package com.ralvivan.iot.core.shared;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * A second JVM that holds a named lock or a count of a named counter, so that the rules between
 * processes are checked against a real other process.
 */
public final class OtherProcess implements Closeable {
    private final Process process;
    private final BufferedReader out;
    private final Writer in;

    private OtherProcess(Process process) {
        this.process = process;
        this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
        this.in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.US_ASCII);
    }

    /**
     * Starts the other process and returns once it holds.
     *
     * @param what "lock" for the named lock, "count" for one count of the Data2 counter
     */
    public static OtherProcess hold(String root, String what, String name) throws IOException {
        // The child runs this class's main with the same JDK and class path; the root goes in as a
        // system property because the child does not share this JVM's properties.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dralvivan.root=" + root, "-cp", System.getProperty("java.class.path"),
                OtherProcess.class.getName(), what, name);
        // The child's errors show in the test output, and no unread error pipe can fill up and
        // stall it.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        OtherProcess other = new OtherProcess(pb.start());
        // Blocks until the child has taken the lock or count. Any other line, or end of stream
        // (null), kills the child and throws.
        other.expect("held");
        return other;
    }

    /**
     * Unlocks the lock the other process holds; it keeps running.
     */
    public void unlock() throws IOException {
        in.write("unlock\n");
        in.flush();
        expect("unlocked");
    }

    /**
     * Ends the other process without giving anything back.
     */
    @Override
    public void close() throws IOException {
        // Closing stdin ends the child's command loop, so it exits still holding what it took.
        // After 20 s it is killed.
        in.close();
        try {
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // Keeps the interrupt for the caller instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    private void expect(String word) throws IOException {
        String line = out.readLine();
        if (!word.equals(line)) {
            process.destroyForcibly();
            throw new IOException("other process said " + line + " instead of " + word);
        }
    }

    public static void main(String[] args) throws IOException {
        SharedLock lock = null;
        if ("lock".equals(args[0])) {
            lock = SharedLock.named(args[1]);
            lock.lock();
        } else {
            SharedCounter.of(Region.Data2, args[1]).increase();
        }
        // Printed only once the lock or count is taken, so hold returns only after that.
        System.out.println("held");
        System.out.flush();
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
        String line;
        while ((line = commands.readLine()) != null) {
            // In count mode "unlock" gets no reply, and the parent's unlock() would then block on
            // readLine. Call unlock() only on a child started with "lock".
            if ("unlock".equals(line) && lock != null) {
                lock.unlock();
                System.out.println("unlocked");
                System.out.flush();
            }
        }
    }
}
