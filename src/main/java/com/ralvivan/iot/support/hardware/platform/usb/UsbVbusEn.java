/*
 * Switches the VBUS enable register node on ("1") or off ("0") and reads its current state.
 */
package com.ralvivan.iot.support.hardware.platform.usb;

import java.io.IOException;

enum UsbVbusEn {
    Off("0"),
    On("1");

    private final String value;

    private UsbVbusEn(String value) {
        this.value = value;
    }

    /**
     * Reads the mode node first, so outside Manual mode IllegalStateException is thrown and
     * nothing is written; either register access may throw IOException.
     */
    static void write(final UsbVbusEn state) throws IOException {
        if (UsbMode.read() != UsbMode.Manual)
            throw new IllegalStateException("usb mode must be manual mode");
        UsbRegisters.write(UsbNode.vbus_en
                .path(), state.value);
    }

    /**
     * Content is trimmed, so "0\n" gives Off; any other text throws IllegalStateException.
     */
    static UsbVbusEn read() throws IOException {
        final String content = UsbRegisters.read(UsbNode.vbus_en
                .path()).trim();

        if (content.equals(On.value)) {
            return On;
        } else if (content.equals(Off.value)) {
            return Off;
        } else {
            throw new IllegalStateException("usb vbusEn unknown content:" + content);
        }
    }

}
