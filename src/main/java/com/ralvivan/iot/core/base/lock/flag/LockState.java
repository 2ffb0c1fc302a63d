package com.ralvivan.iot.core.base.lock.flag;

import com.ralvivan.iot.core.shared.SharedCounter;

/**
 * A named counter in shared storage: a count for this process and, through {@link #getLock()}, the
 * counts of all processes.
 */
public final class LockState {
    public enum Location {
        MntData2Media(com.ralvivan.iot.core.shared.Region.MntData2Media);

        private final com.ralvivan.iot.core.shared.Region region;

        Location(com.ralvivan.iot.core.shared.Region region) {
            this.region = region;
        }
    }

    private final Location where;
    private final String name;
    private final Lock view = new Lock();

    private LockState(Location where, String name) {
        this.where = where;
        this.name = name;
    }

    public static LockState create(Location where, String name) {
        return new LockState(where, name);
    }

    /**
     * Looked up on each call by region and name, so objects with the same location and name share
     * one count.
     */
    private SharedCounter counter() {
        return SharedCounter.of(where.region, name);
    }

    /**
     * This process's count.
     */
    public int getCount() {
        return counter().localCount();
    }

    public Lock getLock() {
        return view;
    }

    public final class Lock {
        private Lock() {
        }

        /**
         * Adds one to this process's count and returns at once; nothing waits. unlock throws when
         * this process has no count.
         */
        public void lock() {
            counter().increase();
        }

        public void unlock() {
            counter().decrease();
        }

        /**
         * The counts of all processes added up.
         */
        public int getHeldCount() {
            // Example: processes with counts 2 and 1 give 3 here and 2 from getSharedCount.
            return counter().globalCount();
        }

        /**
         * How many processes hold a count.
         */
        public int getSharedCount() {
            return counter().holderCount();
        }
    }
}
