package com.ralvivan.iot.support.function.lock2;

import com.ralvivan.iot.support.util.ConflictTables;

import java.util.Map;

/**
 * Which functions may run together: every function conflicts with every other one.
 */
final class ConflictRegistry {
    /**
     * Built once at class load; every caller of conflicts() gets this map.
     */
    private static final Map<FunctionLock, Map<FunctionLock, Boolean>> TABLE = ConflictTables.allExclusive(FunctionLock.class);

    private ConflictRegistry() {
    }

    static Map<FunctionLock, Map<FunctionLock, Boolean>> conflicts() {
        return TABLE;
    }
}
