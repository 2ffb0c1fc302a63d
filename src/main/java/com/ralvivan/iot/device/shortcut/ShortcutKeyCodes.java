package com.ralvivan.iot.device.shortcut;

import android.view.KeyEvent;

import com.ralvivan.iot.support.platform.FunctionType;

/**
 * The key codes the board's shortcut keys send; standard Android key codes, so a listener needs no
 * board-specific values.
 */
public enum ShortcutKeyCodes {
    Rfid(KeyEvent.KEYCODE_BUTTON_2),
    Scan(KeyEvent.KEYCODE_BUTTON_1),
    Scan_Handle(KeyEvent.KEYCODE_BUTTON_3),
    F1(KeyEvent.KEYCODE_F1),
    F2(KeyEvent.KEYCODE_F2);

    private final int code;

    ShortcutKeyCodes(int code) {
        this.code = code;
    }

    /**
     * The key's code, or null when the device lacks the key: the keys exist only on the board this
     * support code is for.
     */
    public Integer getCode() {
        // Checked on every call. A caller must test for null before unboxing.
        if (!FunctionType.isCompatible()) {
            return null;
        }
        return code;
    }
}
