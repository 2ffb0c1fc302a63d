package com.ralvivan.iot.common.sync.shared.flag;

import com.ralvivan.iot.core.shared.SharedCounter;

/**
 * A named counter in shared storage: a count for this process and, through {@link #holder()}, the
 * counts of all processes.
 */
public final class LockState {
    public enum Storage {
        Data2(com.ralvivan.iot.core.shared.Region.Data2);

        private final com.ralvivan.iot.core.shared.Region region;

        Storage(com.ralvivan.iot.core.shared.Region region) {
            this.region = region;
        }
    }

    private final Storage where;
    private final String name;
    private final Holder view = new Holder();

    private LockState(Storage where, String name) {
        this.where = where;
        this.name = name;
    }

    public static LockState of(Storage where, String name) {
        return new LockState(where, name);
    }

    /**
     * Looked up on each call by region and name, so objects with the same storage and name share
     * one count.
     */
    private SharedCounter counter() {
        return SharedCounter.of(where.region, name);
    }

    /**
     * This process's count.
     */
    public int count() {
        return counter().localCount();
    }

    public Holder holder() {
        return view;
    }

    public final class Holder {
        private Holder() {
        }

        /**
         * Adds one to this process's count and returns at once; it excludes no one. release throws
         * when the process has no count.
         */
        public void acquire() {
            counter().increase();
        }

        public void release() {
            counter().decrease();
        }

        /**
         * The counts of all processes added up.
         */
        public int sharedCount() {
            return counter().globalCount();
        }

        /**
         * How many processes hold a count.
         */
        public int heldCount() {
            return counter().holderCount();
        }
    }
}
