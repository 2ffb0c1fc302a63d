package com.ralvivan.iot.support.function;

import com.ralvivan.iot.support.util.ConflictTables;

import java.util.Map;

/**
 * Which functions may run together: every function conflicts with every other one.
 */
final class FunctionRelations {
    /**
     * Built once when the class loads and shared by every caller of table().
     */
    private static final Map<FunctionStatement, Map<FunctionStatement, Boolean>> TABLE = ConflictTables.allExclusive(FunctionStatement.class);

    private FunctionRelations() {
    }

    static Map<FunctionStatement, Map<FunctionStatement, Boolean>> table() {
        return TABLE;
    }
}
