/*
 * Switches the USB host node between Otg, written as "1", and Device, written as "0", and reads
 * the current mode back.
 */
package com.ralvivan.iot.support.sdm450.usb;

import com.ralvivan.iot.support.util.Log2;

import java.io.IOException;

enum HostMode {

    Otg("1"),
    Device("0");

    private static final String TAG = "UsbHost";
    private final String value;

    HostMode(String value) {
        this.value = value;
    }

    static void writeHostMode(HostMode hostMode) throws IOException {
        SysFile.write(UsbNode.host.getPath(), hostMode.value);
    }

    static HostMode readHostMode() throws IOException {
        // Trailing whitespace is trimmed before matching; content other than "1" or "0" throws
        // IllegalStateException, so callers never get null.
        String value = SysFile.read(UsbNode.host.getPath()).trim();
        HostMode curHostMode = null;
        if (value.equals(Otg.value)) {
            curHostMode = Otg;
            Log2.log(TAG, "host mode :" + "Otg");
        } else if (value.equals(Device.value)) {
            curHostMode = Device;
            Log2.log(TAG, "host mode :" + "Device");
        } else {
            throw new IllegalStateException("usb host unknown content:" + value);
        }
        return curHostMode;
    }
}
