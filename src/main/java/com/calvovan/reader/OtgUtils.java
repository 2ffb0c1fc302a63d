package com.calvovan.reader;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Switches the 5 V supply of the pogo pins that feed the back-clip reader.
 */
public class OtgUtils {
    private static final String TAG = "OtgUtils";
    private static final String POGO_PIN_NODE = "/sys/class/misc/pogo_pin/enable";

    public static void setPOGOPINEnable(boolean enable) {
        // A failed write is only logged, so the caller cannot tell whether the supply changed.
        try (FileOutputStream out = new FileOutputStream(POGO_PIN_NODE)) {
            out.write((enable ? "1" : "0").getBytes());
        } catch (IOException e) {
            Log.e(TAG, "setPOGOPINEnable: " + e.getMessage());
        }
    }
}
