/*
 * Sets and reads the DC-DC enable register node, with On stored as "1" and Off as "0".
 */
package com.ralvivan.iot.support.hardware.platform.usb;

import com.ralvivan.iot.support.util.Log2;

import java.io.IOException;

enum UsbDcdc {
    On("1"),
    Off("0");
    private static final String TAG = "UsbDcdcEn";
    private final String value;

    private UsbDcdc(String value) {
        this.value = value;
    }

    /**
     * Writes the state text directly, with no read-back or mode check.
     */
    static void write(final UsbDcdc state) throws IOException {
        UsbRegisters.write(UsbNode.dcdc_en
                .path(), state.value);
    }

    /**
     * Each call trims the content and logs On or Off at info level; unknown text throws
     * IllegalStateException.
     */
    static UsbDcdc read() throws IOException {
        final String content = UsbRegisters.read(UsbNode.dcdc_en
                .path()).trim();

        if (content.equals(On.value)) {
            Log2.info(TAG, "usb dcdc_en :On");
            return On;
        } else if (content.equals(Off.value)) {
            Log2.info(TAG, "usb dcdc_en :Off");
            return Off;
        } else {
            throw new IllegalStateException("usb dcdc_en unknown content:" + content);
        }
    }

}
