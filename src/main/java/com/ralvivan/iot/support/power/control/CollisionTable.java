package com.ralvivan.iot.support.power.control;

import com.ralvivan.iot.support.util.ConflictTables;

import java.util.Map;

/**
 * Which functions may run together: every function conflicts with every other one.
 */
final class CollisionTable {
    /**
     * Built once when the class loads, from every FunctionPower constant, so a new constant joins
     * the table without a change here.
     */
    private static final Map<FunctionPower, Map<FunctionPower, Boolean>> TABLE = ConflictTables.allExclusive(FunctionPower.class);

    private CollisionTable() {
    }

    static Map<FunctionPower, Map<FunctionPower, Boolean>> getTable() {
        return TABLE;
    }
}
