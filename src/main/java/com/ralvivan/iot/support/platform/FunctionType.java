package com.ralvivan.iot.support.platform;

import android.os.Build;

/**
 * The hardware platform this support code is made for: the SDM450 board, whose platform name is
 * msm8953.
 */
public final class FunctionType {

    /**
     * Names the board reports for itself, compared without case.
     */
    private static final String[] PLATFORM_NAMES = {"sdm450", "msm8953"};

    private FunctionType() {
    }

    /**
     * True when android.os.Build names this board: its board or hardware name, or (from API 31)
     * its system-on-chip model, is one of the platform's names.
     */
    public static boolean isCompatible() {
        // Each name is tried against the board and hardware names, then against the system-on-chip
        // model.
        for (String name : PLATFORM_NAMES) {
            if (name.equalsIgnoreCase(Build.BOARD) || name.equalsIgnoreCase(Build.HARDWARE)) {
                return true;
            }
            // SOC_MODEL exists only from API 31 (S). The version check keeps older systems from
            // reading it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && name.equalsIgnoreCase(Build.SOC_MODEL)) {
                return true;
            }
        }
        return false;
    }
}
