package com.ralvivan.iot.core.base.sync.flag;

import com.ralvivan.iot.core.shared.SharedCounter;

/**
 * A named counter in shared storage: a count for this process and, through {@link #handle()}, the
 * counts of all processes.
 */
public final class LockState {
    public enum Region {
        Data2(com.ralvivan.iot.core.shared.Region.Data2);

        private final com.ralvivan.iot.core.shared.Region region;

        Region(com.ralvivan.iot.core.shared.Region region) {
            this.region = region;
        }
    }

    private final Region where;
    private final String name;
    private final Handle view = new Handle();

    private LockState(Region where, String name) {
        this.where = where;
        this.name = name;
    }

    public static LockState create(Region where, String name) {
        return new LockState(where, name);
    }

    /**
     * Looked up on each call by region and name, so objects with the same region and name share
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

    public Handle handle() {
        return view;
    }

    public final class Handle {
        private Handle() {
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
        public int useCount() {
            // Example: counts 2 and 1 in two processes give 3 here and 2 from holdCount.
            return counter().globalCount();
        }

        /**
         * How many processes hold a count.
         */
        public int holdCount() {
            return counter().holderCount();
        }
    }
}
