package com.ralvivan.iot.support.device;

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
        return System.getProperty(PROPERTY, "") + absolutePath;
    }
}
