/*
 * Reads and writes the mode node as Auto ("0") or Manual ("1"). writeVbus checks it before each
 * vbus write, and UsbControl sets Manual to drive a channel and Auto to give it up.
 */
package com.ralvivan.iot.support.usb2;

import java.io.IOException;

enum UsbMode {
	Auto("0"), Manual("1");
	private final String value;

	private UsbMode(final String value) {
		this.value = value;
	}

	static void writeMode(final UsbMode mode) throws IOException {
		NodeFile.write(UsbNode.mode.path(), mode.value);
	}

	static UsbMode readMode() throws IOException {
		final String v = NodeFile.read(UsbNode.mode.path()).trim();
		if (v.equals(UsbMode.Auto.value)) {
			return UsbMode.Auto;
		}
		if (v.equals(UsbMode.Manual.value)) {
			return UsbMode.Manual;
		}
		throw new IllegalStateException("usb mode unknown content:" + v);
	}

}
