package com.ralvivan.iot.support.util;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Conflict tables of functions: for each function, which functions may run beside it (true) and
 * which may not (false).
 */
public final class ConflictTables {
    private ConflictTables() {
    }

    /**
     * Every function conflicts with every other one; each may run beside itself only.
     */
    public static <E extends Enum<E>> Map<E, Map<E, Boolean>> allExclusive(Class<E> type) {
        Map<E, Map<E, Boolean>> table = new EnumMap<>(type);
        for (E row : type.getEnumConstants()) {
            Map<E, Boolean> cells = new EnumMap<>(type);
            for (E column : type.getEnumConstants()) {
                // For an enum {A, B}, A maps to {A=true, B=false} and B maps to {A=false, B=true}.
                cells.put(column, column == row);
            }
            // Both levels are unmodifiable, so put throws UnsupportedOperationException.
            table.put(row, Collections.unmodifiableMap(cells));
        }
        return Collections.unmodifiableMap(table);
    }
}
