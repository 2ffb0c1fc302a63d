package com.ralvivan.iot.core.base.sync.state;

import com.ralvivan.iot.core.shared.SharedCounter;

/**
 * A named counter in shared storage: a count for this process and, through {@link #owner()}, the
 * counts of all processes.
 */
public final class LockState {
    public enum Type {
        Data2(com.ralvivan.iot.core.shared.Region.Data2);

        private final com.ralvivan.iot.core.shared.Region region;

        Type(com.ralvivan.iot.core.shared.Region region) {
            this.region = region;
        }
    }

    private final Type where;
    private final String name;
    private final Owner view = new Owner();

    private LockState(Type where, String name) {
        this.where = where;
        this.name = name;
    }

    public static LockState of(Type where, String name) {
        return new LockState(where, name);
    }

    /**
     * Looked up on each call by region and name, so objects with the same type and name share one
     * count.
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

    public Owner owner() {
        return view;
    }

    public final class Owner {
        private Owner() {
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
        public int enabledCount() {
            // Example: counts 2 and 1 in two processes give 3 here and 2 from ownedCount.
            return counter().globalCount();
        }

        /**
         * How many processes hold a count.
         */
        public int ownedCount() {
            return counter().holderCount();
        }
    }
}
