package com.ralvivan.iot.support.function.lock;

import com.ralvivan.iot.support.util.ConflictTables;

import java.util.Map;

/**
 * Which functions may run together: every function conflicts with every other one.
 */
final class ConflictTable {
    /**
     * Built once at class load; every caller of table() gets this map.
     */
    private static final Map<FunctionStatus, Map<FunctionStatus, Boolean>> TABLE = ConflictTables.allExclusive(FunctionStatus.class);

    private ConflictTable() {
    }

    static Map<FunctionStatus, Map<FunctionStatus, Boolean>> table() {
        return TABLE;
    }
}
