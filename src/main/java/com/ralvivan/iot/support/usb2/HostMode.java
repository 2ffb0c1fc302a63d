/*
 * Reads and writes the host node as Otg ("1") or Device ("0"); UsbControl writes Otg before
 * driving a channel as host, and writes Device only when no other channel still has vbus on.
 */
package com.ralvivan.iot.support.usb2;

import com.ralvivan.iot.support.util.Log2;

import java.io.IOException;

enum HostMode {
    Otg("1"), Device("0");
    private final static String TAG="UsbHost";
    private final String value;

    HostMode(final String value) {
        this.value = value;
    }

    static void writeHostMode(final HostMode mode) throws IOException {
        NodeFile.write(UsbNode.host.path(), mode.value);
    }

    /**
     * Surrounding whitespace is trimmed before matching, and any other text throws
     * IllegalStateException.
     */
    static HostMode readHostMode() throws IOException {
        final String v = NodeFile.read(UsbNode.host.path()).trim();
        if (v.equals(Otg.value)) {
            Log2.log(TAG,"host mode :"+"Otg");
            return Otg;
        }
        if (v.equals(Device.value)) {
            Log2.log(TAG,"host mode :"+"Device");
            return Device;
        }
        throw new IllegalStateException("usb host unknown content:" + v);
    }

}
