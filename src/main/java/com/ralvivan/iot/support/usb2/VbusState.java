/*
 * Reads and writes the vbus_en node as Off ("0") or On ("1"); unrecognised trimmed text on read
 * throws IllegalStateException.
 */
package com.ralvivan.iot.support.usb2;

import java.io.IOException;

enum VbusState {
	Off("0"), On("1");
	private final String value;

	private VbusState(final String value) {
		this.value = value;
	}

	static void writeVbus(final VbusState state) throws IOException {
		// Refuses to write unless the mode node already reads Manual, so callers write
		// UsbMode.Manual first, as powerOn and powerOff do.
		if (UsbMode.readMode() != UsbMode.Manual) {
			throw new IllegalStateException("usb mode must be manual mode");
		}
		NodeFile.write(UsbNode.vbus_en.path(), state.value);
	}

	static VbusState readVbus() throws IOException {
		final String v = NodeFile.read(UsbNode.vbus_en.path()).trim();
		if (v.equals(On.value)) {
			return On;
		}
		if (v.equals(Off.value)) {
			return Off;
		}
		throw new IllegalStateException("usb vbusEn unknown content:" + v);
	}

}
