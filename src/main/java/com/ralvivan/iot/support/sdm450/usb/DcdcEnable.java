/*
 * Reads and writes the USB DC-DC enable node through SysFile, using "1" for On and "0" for Off.
 */
package com.ralvivan.iot.support.sdm450.usb;

import com.ralvivan.iot.support.util.Log2;

import java.io.IOException;

enum DcdcEnable {
    On("1"),
    Off("0");
    private static final String TAG = "UsbDcdcEn";

    private final String value;

    DcdcEnable(String value) {
        this.value = value;
    }

    static void writeState(DcdcEnable state) throws IOException {
        SysFile.write(UsbNode.dcdc_en.getPath(), state.value);
    }

    static DcdcEnable readState() throws IOException {
        // The content is trimmed before comparing, so a trailing newline still matches; any other
        // content throws IllegalStateException instead of returning null.
        String value = SysFile.read(UsbNode.dcdc_en.getPath()).trim();
        DcdcEnable dcdcUsbOn = null;
        if (value.equals(On.value)) {
            dcdcUsbOn = On;
            Log2.log(TAG, "usb dcdc_en :" + "On");
        } else if (value.equals(Off.value)) {
            dcdcUsbOn = Off;
            Log2.log(TAG, "usb dcdc_en :" + "Off");
        } else {
            throw new IllegalStateException("usb dcdc_en unknown content:" + value);
        }
        return dcdcUsbOn;
    }
}
