package com.ralvivan.iot.support.device;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Puts the system property {@code ralvivan.root} (empty by default) in front of every absolute
 * device path: sysfs lines, USB switch nodes and the shared lock and counter storage. Read on each
 * call, so a test can point it at a temporary folder.
 */
public final class DeviceRoot {
    public static final String PROPERTY = "ralvivan.root";

    /**
     * Folder of the USB switch nodes (channel, dcdc_en, host, mode, vbus_en).
     */
    public static final String USB_NODES = "/sys/class/xt_usb/";

    private DeviceRoot() {
    }

    public static String of(String absolutePath) {
        // No separator is added, so the path must start with "/". Root "/tmp/t" and
        // "/sys/class/xt_usb/mode" give "/tmp/t/sys/class/xt_usb/mode".
        return System.getProperty(PROPERTY, "") + absolutePath;
    }

    /**
     * The whole content of a device node.
     */
    public static String read(String absolutePath) throws IOException {
        // Returned as is, with any trailing newline kept.
        return new String(Files.readAllBytes(Paths.get(of(absolutePath))), StandardCharsets.US_ASCII);
    }

    /**
     * Writes the value to a device node, replacing what it held.
     */
    public static void write(String absolutePath, String value) throws IOException {
        // FileOutputStream truncates the node first. No newline is appended, and each call opens
        // and closes the node.
        try (FileOutputStream out = new FileOutputStream(of(absolutePath))) {
            out.write(value.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
