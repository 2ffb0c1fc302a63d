package com.ralvivan.iot.core.ipc.lock.state;

import com.ralvivan.iot.core.shared.Region;
import com.ralvivan.iot.core.shared.SharedCounter;

/**
 * A named state in shared storage: set (1) or clear (0) for this process, with the count of the
 * other processes that have it set.
 */
public final class LockState {
    public enum DataType {
        Data2(Region.Data2);

        private final Region region;

        DataType(Region region) {
            this.region = region;
        }
    }

    private final DataType type;
    private final String name;
    private final Shared shared = new Shared();

    private LockState(DataType type, String name) {
        this.type = type;
        this.name = name;
    }

    public static LockState of(DataType type, String name) {
        return new LockState(type, name);
    }

    /**
     * Looked up on each call by region and name, so objects with the same type and name share one
     * state.
     */
    private SharedCounter counter() {
        return SharedCounter.of(type.region, name);
    }

    public int ownState() {
        return counter().localCount();
    }

    public Shared shared() {
        return shared;
    }

    public final class Shared {
        private Shared() {
        }

        public void lock() {
            // Pair with unlock. Being re-entrant, the lock still lets set and clear run while
            // held.
            counter().lock();
        }

        public void unlock() {
            counter().unlock();
        }

        /**
         * How many the other processes hold.
         */
        public int count() {
            return counter().othersCount();
        }

        /**
         * This process's state.
         */
        public int state() {
            return counter().localCount();
        }

        public void set() {
            // Set is a count of 1; clear removes this process's line, so it is then counted
            // nowhere.
            counter().set(1);
        }

        public void clear() {
            counter().set(0);
        }
    }
}
