/*
 * Writes and reads the USB host register node, where "1" means Otg and "0" means Device.
 */
package com.ralvivan.iot.support.hardware.function.usb;

import com.ralvivan.iot.support.util.Log2;

import java.io.IOException;

enum UsbHostMode {
    Otg("1"),
    Device("0");

    private static final String TAG = "UsbHost";
    private final String value;

    private UsbHostMode(String value) {
        this.value = value;
    }

    /**
     * Writes without checking any other node, unlike UsbVbusEn.write.
     */
    static void write(UsbHostMode mode) throws IOException {
        UsbRegisters.write(UsbNode.host.path(),
                mode.value);
    }

    /**
     * Trims the content and logs the result under tag "UsbHost"; for example "0\n" returns Device,
     * and anything else throws.
     */
    static UsbHostMode read() throws IOException {
        String content = UsbRegisters.read(
                UsbNode.host
                        .path()).trim();
        if (content.equals(Otg.value)) {
            Log2.info(TAG, "host mode :Otg");
            return Otg;

        } else if (content.equals(Device.value)) {
            Log2.info(TAG, "host mode :Device");
            return Device;

        } else {
            throw new IllegalStateException("usb host unknown content:" + content);
        }
    }
}
