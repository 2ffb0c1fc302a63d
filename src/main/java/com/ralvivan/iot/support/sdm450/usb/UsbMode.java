/*
 * Reads and writes the USB mode node: Auto is "0" and Manual is "1"; VbusEnable requires Manual
 * before it writes vbus.
 */
package com.ralvivan.iot.support.sdm450.usb;

import java.io.IOException;

enum UsbMode {
    Auto("0"),
    Manual("1");
    private final String value;

    UsbMode(String value) {
        this.value = value;
    }

    static void writeMode(UsbMode usbMode) throws IOException {
        SysFile.write(UsbNode.mode.getPath(), usbMode.value);
    }

    static UsbMode readMode() throws IOException {
        // Trimmed content other than "0" or "1" throws IllegalStateException.
        String value = SysFile.read(UsbNode.mode.getPath()).trim();
        UsbMode curUsbMode = null;
        if (value.equals(Auto.value)) {
            curUsbMode = Auto;
        } else if (value.equals(Manual.value)) {
            curUsbMode = Manual;
        } else {
            throw new IllegalStateException("usb mode unknown content:" + value);
        }
        return curUsbMode;
    }
}
