/*
 * Tests SharedCounter and SharedLock against a real second JVM. Each test points ralvivan.root at
 * a fresh temporary folder and hands the same path to OtherProcess, so both processes use one set
 * of named locks and counters. The counter test compares this process's counts with the totals
 * while the other JVM holds one count, and again after that JVM has ended. The lock test checks
 * that the lock is reentrant in one thread, that it blocks a second thread, and that it blocks
 * while the other JVM holds it.
 */
package com.ralvivan.iot.core.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SharedLockCounterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String root;

    @Before
    public void root() {
        root = tmp.getRoot().getPath();
        // Set before the test body runs, so every lock and counter made here names the same folder
        // the other process gets through -Dralvivan.root.
        System.setProperty("ralvivan.root", root);
    }

    @After
    public void noRoot() {
        // Cleared so later tests in the same JVM do not resolve paths under a folder
        // TemporaryFolder has already deleted.
        System.clearProperty("ralvivan.root");
    }

    @Test
    public void countsOfThisProcessAndOfAllProcesses() throws Exception {
        SharedCounter counter = SharedCounter.of(Region.Data2, "test.counter");
        counter.increase();
        try (OtherProcess other = OtherProcess.hold(root, "count", "test.counter")) {
            counter.increase();
            // Two increases here give localCount 2. The other JVM's single count gives othersCount
            // 1 and globalCount 2 + 1 = 3. Both processes hold a count, so holderCount is 2.
            assertEquals(2, counter.localCount());
            assertEquals(1, counter.othersCount());
            assertEquals(3, counter.globalCount());
            assertEquals(2, counter.holderCount());

            counter.decrease();
            counter.decrease();
            assertEquals(0, counter.localCount());
            assertEquals(1, counter.globalCount());
            // Only the other process still holds a count, so both the global count and the holder
            // count fall to 1.
            assertEquals(1, counter.holderCount());
            // this process has no count left to give back
            try {
                // Giving back a count when the local count is already 0 throws
                // IllegalStateException instead of going negative.
                counter.decrease();
                fail();
            } catch (IllegalStateException expected) {
            }
        }
        // the other process ended without giving its count back: a process that is gone counts no more
        assertEquals(0, counter.globalCount());
        // The holder count also drops, because the process that held the remaining count has
        // exited.
        assertEquals(0, counter.holderCount());
    }

    @Test
    public void lockIsReentrantInAThreadAndExclusiveAgainstOtherHolders() throws Exception {
        final SharedLock lock = SharedLock.named("test.lock");
        // lock returns the hold count: 1 on the first call and 2 on the reentrant call from the
        // same thread.
        assertEquals(1, lock.lock());
        assertEquals(2, lock.lock());
        final AtomicBoolean got = new AtomicBoolean();
        Thread thread = lockIn(lock, got);
        // WAITING rather than TIMED_WAITING shows the second thread is parked on the in-process
        // side of the lock.
        awaitState(thread, Thread.State.WAITING);
        lock.unlock();
        // One unlock leaves the hold count at 1, so the waiting thread has still not got the lock.
        assertFalse(got.get());
        lock.unlock();
        thread.join(10000);
        assertTrue(got.get());
        try {
            // The main thread no longer holds the lock, so unlock throws
            // IllegalMonitorStateException.
            lock.unlock();
            fail();
        } catch (IllegalMonitorStateException expected) {
        }

        try (OtherProcess other = OtherProcess.hold(root, "lock", "test.lock")) {
            assertFalse(lock.isHeldHere());
            assertTrue(lock.isHeldAnywhere());
            got.set(false);
            thread = lockIn(lock, got);
            // polls the file the other process has locked
            awaitState(thread, Thread.State.TIMED_WAITING);
            assertFalse(got.get());
            other.unlock();
            thread.join(10000);
            assertTrue(got.get());
            // The thread has taken the lock and released it, and the other process has unlocked,
            // so nobody holds it any more.
            assertFalse(lock.isHeldAnywhere());
        }
    }

    private static Thread lockIn(final SharedLock lock, final AtomicBoolean got) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                got.set(true);
                lock.unlock();
            }
        });
        thread.start();
        return thread;
    }

    private static void awaitState(Thread thread, Thread.State state) throws InterruptedException {
        // 1000 checks 5 ms apart allow about 5 s for the thread to reach the state before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            if (thread.getState() == state) {
                return;
            }
            Thread.sleep(5);
        }
        fail(thread.getState() + " instead of " + state);
    }
}
