/*
 * Wraps the SharedCounter for name in the region of kind, looking it up again through
 * SharedCounter.of on every call. That method hands back one instance per file, so LockState
 * objects with equal kind and name act on the same counts. Access exposes the counter's lock, its
 * three counts, and increase and decrease; getLocalCount reads the same value as
 * Access.localCount.
 */
package com.ralvivan.iot.common.ipc.sync.counter;

import com.ralvivan.iot.core.shared.Region;
import com.ralvivan.iot.core.shared.SharedCounter;

/**
 * A named counter in shared storage: a count for this process, one for the others and one for all.
 */
public final class LockState {
    public enum Kind {
        Data2(Region.Data2);

        private final Region region;

        Kind(Region region) {
            this.region = region;
        }
    }

    private final Kind kind;
    private final String name;
    /**
     * One Access per LockState; access() always returns this same instance.
     */
    private final Access access = new Access();

    private LockState(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public static LockState create(Kind kind, String name) {
        return new LockState(kind, name);
    }

    private SharedCounter counter() {
        return SharedCounter.of(kind.region, name);
    }

    public int getLocalCount() {
        return counter().localCount();
    }

    public Access access() {
        return access;
    }

    public final class Access {
        private Access() {
        }

        /**
         * @return the calling thread's hold count of the counter's lock, at least 1
         */
        public int lock() {
            return counter().lock();
        }

        public void unlock() {
            counter().unlock();
        }

        public int localCount() {
            return counter().localCount();
        }

        public int othersCount() {
            return counter().othersCount();
        }

        public int globalCount() {
            return counter().globalCount();
        }

        public void increase() {
            // increase and decrease take the counter's lock themselves, so they need no lock()
            // around them; decrease throws when this process has no count.
            counter().increase();
        }

        public void decrease() {
            counter().decrease();
        }
    }
}
