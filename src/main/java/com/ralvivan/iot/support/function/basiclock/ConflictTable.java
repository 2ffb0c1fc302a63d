package com.ralvivan.iot.support.function.basiclock;

import com.ralvivan.iot.support.util.ConflictTables;

import java.util.Map;

/**
 * Which functions may run together: every function conflicts with every other one.
 */
final class ConflictTable {
    /**
     * Built once when the class loads and shared by every caller of table().
     */
    private static final Map<BasicFunctionStatus, Map<BasicFunctionStatus, Boolean>> TABLE = ConflictTables.allExclusive(BasicFunctionStatus.class);

    private ConflictTable() {
    }

    static Map<BasicFunctionStatus, Map<BasicFunctionStatus, Boolean>> table() {
        return TABLE;
    }
}
