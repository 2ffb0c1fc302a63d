package com.ralvivan.iot.support.hardware.platform.usb;

/**
 * The USB port behind the switch.
 */
final class UsbPort {
    private UsbPort() {
    }

    /**
     * The four channels of the switch, channel0 to channel3.
     */
    enum Channel {
        channel0,
        channel1,
        channel2,
        channel3
    }
}
