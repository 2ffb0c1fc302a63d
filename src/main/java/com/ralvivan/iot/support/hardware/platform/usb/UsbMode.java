/*
 * Writes and reads the USB mode register node, where Auto is "0" and Manual is "1".
 */
package com.ralvivan.iot.support.hardware.platform.usb;

import java.io.IOException;

enum UsbMode {
    Auto("0"),
    Manual("1");

    private final String value;

    private UsbMode(String value) {
        this.value = value;
    }

    static void write(final UsbMode mode) throws IOException {
        UsbRegisters.write(UsbNode.mode.path(),
                mode.value);
    }

    /**
     * UsbVbusEn.write relies on this result and writes only in Manual mode; unmatched trimmed text
     * throws.
     */
    static UsbMode read() throws IOException {
        final String content = UsbRegisters.read(
                UsbNode.mode
                        .path())
                .trim();

        if (content.equals(Auto.value)) {
            return Auto;
        } else if (content.equals(Manual.value)) {
            return Manual;
        } else {
            throw new IllegalStateException("usb mode unknown content:" + content);
        }
    }
}
