package com.ralvivan.iot.core.ipc.lock.flag;

import com.ralvivan.iot.core.shared.Region;
import com.ralvivan.iot.core.shared.SharedCounter;

/**
 * A named counter in shared storage: a count for this process and one for all processes. The
 * plain calls give way to an interrupt; those of {@link #uninterruptible()} do not.
 */
public final class LockState {
    public enum Storage {
        Data2(Region.Data2);

        private final Region region;

        Storage(Region region) {
            this.region = region;
        }
    }

    private final Storage storage;
    private final String name;
    private final Uninterruptible uninterruptible = new Uninterruptible();

    private LockState(Storage storage, String name) {
        this.storage = storage;
        this.name = name;
    }

    public static LockState create(Storage storage, String name) {
        return new LockState(storage, name);
    }

    /**
     * Looked up on each call by region and name, so objects with the same storage and name share
     * one count.
     */
    private SharedCounter counter() {
        return SharedCounter.of(storage.region, name);
    }

    public int getLocalCount() {
        return counter().localCount();
    }

    /**
     * Takes the counter's lock for several steps.
     *
     * @return the calling thread's hold count, at least 1
     */
    public int lockSystem() throws InterruptedException {
        // Pair with unlockSystem. Being re-entrant, the lock still lets increment and decrement
        // run while held.
        return counter().lockInterruptibly();
    }

    public void unlockSystem() {
        counter().unlock();
    }

    public void increment() throws InterruptedException {
        // An interrupt while waiting for the lock throws before the count changes.
        counter().increaseInterruptibly();
    }

    public void decrement() throws InterruptedException {
        // Throws IllegalStateException when this process has no count.
        counter().decreaseInterruptibly();
    }

    public int getSystemCount() {
        return counter().globalCount();
    }

    public Uninterruptible uninterruptible() {
        return uninterruptible;
    }

    public final class Uninterruptible {
        private Uninterruptible() {
        }

        public void increment() {
            counter().increase();
        }

        public void decrement() {
            counter().decrease();
        }

        public int getSystemCount() {
            return counter().globalCount();
        }

        /**
         * How many processes hold a count.
         */
        public int getReadyCount() {
            return counter().holderCount();
        }
    }
}
