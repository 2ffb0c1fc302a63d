package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.support.util.ConflictTables;

import java.util.Map;

/**
 * Which functions may run together: every function conflicts with every other one.
 */
final class ConflictRegistry {
    /**
     * Built once at class load; each caller of conflicts() shares it.
     */
    private static final Map<FunctionPower, Map<FunctionPower, Boolean>> TABLE = ConflictTables.allExclusive(FunctionPower.class);

    private ConflictRegistry() {
    }

    static Map<FunctionPower, Map<FunctionPower, Boolean>> conflicts() {
        return TABLE;
    }
}
