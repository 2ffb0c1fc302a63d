/*
 * Reads and writes the vbus enable node, "1" for On and "0" for Off.
 */
package com.ralvivan.iot.support.sdm450.usb;

import java.io.IOException;

enum VbusEnable {
    Off("0"),
    On("1");

    private final String value;

    VbusEnable(String value) {
        this.value = value;
    }

    static void writeVbusEnable(VbusEnable vbusEnable) throws IOException {
        // The mode node is read on every write, and any mode other than Manual throws
        // IllegalStateException before the vbus node is touched.
        if (UsbMode.readMode() != UsbMode.Manual) {
            throw new IllegalStateException("usb mode must be manual mode");
        }
        SysFile.write(UsbNode.vbus_en.getPath(), vbusEnable.value);
    }

    static VbusEnable readVbusEnable() throws IOException {
        // Trimmed content other than "1" or "0" throws.
        String value = SysFile.read(UsbNode.vbus_en.getPath()).trim();
        VbusEnable curVbusEnable = null;
        if (value.equals(On.value)) {
            curVbusEnable = On;
        } else if (value.equals(Off.value)) {
            curVbusEnable = Off;
        } else {
            throw new IllegalStateException("usb vbusEn unknown content:" + value);
        }
        return curVbusEnable;
    }
}
