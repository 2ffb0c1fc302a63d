/*
 * Holds one persisted setting, the fingerprint model, under the key "fingerprint.model" and typed
 * by the Model enum; the class is never instantiated.
 */
package com.ralvivan.iot.support.function2;

import com.ralvivan.iot.core.config.setting.Setting;
import com.ralvivan.iot.support.device.FunctionType;

/**
 * The persisted settings of the functions.
 */
final class Settings {
    static final Setting<FunctionType.Power.FingerPrint.Model> fingerPrintModel =
            new Setting<>("fingerprint.model", FunctionType.Power.FingerPrint.Model.class);

    private Settings() {
    }
}
