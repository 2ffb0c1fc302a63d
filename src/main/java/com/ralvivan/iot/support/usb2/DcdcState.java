/*
 * Maps the dcdc_en node to two states: writeState stores "1" for On or "0" for Off, and readState
 * trims what it reads back, logs which state matched and returns it.
 */
package com.ralvivan.iot.support.usb2;

import com.ralvivan.iot.support.util.Log2;

import java.io.IOException;

// Usb供电DCDC控制
enum DcdcState {
    On("1"), Off("0");
    private final static String TAG="UsbDcdcEn";
    private final String value;
    DcdcState(final String value) {
        this.value = value;
    }

    static void writeState(final DcdcState state) throws IOException {
        NodeFile.write(UsbNode.dcdc_en.path(), state.value);
    }

    /**
     * Trimmed content other than "1" or "0" throws IllegalStateException instead of falling back
     * to a default state.
     */
    static DcdcState readState() throws IOException {
        final String v = NodeFile.read(UsbNode.dcdc_en.path()).trim();
        if (v.equals(On.value)) {
            Log2.log(TAG,"usb dcdc_en :"+"On");
            return On;
        }
        if (v.equals(Off.value)) {
            Log2.log(TAG,"usb dcdc_en :"+"Off");
            return Off;
        }
        throw new IllegalStateException("usb dcdc_en unknown content:" + v);
    }

}
