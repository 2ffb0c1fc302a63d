package com.ralvivan.iot.support.hardware.platform.usb;

import com.ralvivan.iot.support.device.DeviceRoot;

/**
 * The USB switch nodes, all in one folder.
 */
enum UsbNode {
    channel,
    dcdc_en,
    host,
    mode,
    vbus_en;

    /**
     * The two parts are joined with no separator added, so the constant name must be the node
     * file's name.
     */
    String path() {
        return DeviceRoot.USB_NODES + name();
    }
}
