package com.ralvivan.iot.support.function2;

import com.ralvivan.iot.support.util.ConflictTables;

import java.util.Map;

/**
 * Which functions may run together: every function conflicts with every other one.
 */
final class CollisionTable {
    /**
     * Built once when the class loads; every caller of get() shares it.
     */
    private static final Map<Function, Map<Function, Boolean>> TABLE = ConflictTables.allExclusive(Function.class);

    private CollisionTable() {
    }

    static Map<Function, Map<Function, Boolean>> get() {
        return TABLE;
    }
}
