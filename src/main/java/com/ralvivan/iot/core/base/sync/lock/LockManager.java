package com.ralvivan.iot.core.base.sync.lock;

import com.ralvivan.iot.core.shared.SharedLock;

/**
 * A named lock, re-entrant in a thread and exclusive between processes.
 */
public final class LockManager {
    /**
     * Only the name is kept; the lock's state is whatever SharedLock holds for that name.
     */
    private final String name;

    private LockManager(String name) {
        this.name = name;
    }

    /**
     * get and create both build a new manager; neither caches one.
     */
    public static LockManager get(String name) {
        return new LockManager(name);
    }

    public static LockManager create(String name) {
        return new LockManager(name);
    }

    public void lock() {
        SharedLock.named(name).lock();
    }

    public void unlock() {
        SharedLock.named(name).unlock();
    }

    /**
     * Held by this process.
     */
    public boolean isLocked() {
        return SharedLock.named(name).isHeldHere();
    }

    /**
     * Held by this process or another one.
     */
    public boolean isOwned() {
        return SharedLock.named(name).isHeldAnywhere();
    }
}
