/*
 * Passes node-file reads and writes straight to DeviceRoot, letting its IOException through; these
 * two static methods are the class's only members in use.
 */
package com.ralvivan.iot.support.hardware.platform.usb;

import com.ralvivan.iot.support.device.DeviceRoot;

import java.io.IOException;

/**
 * Reads and writes device node files (under ralvivan.root).
 */
final class UsbRegisters {
    private UsbRegisters() {
    }

    static String read(String path) throws IOException {
        return DeviceRoot.read(path);
    }

    static void write(String path, String value) throws IOException {
        DeviceRoot.write(path, value);
    }
}
