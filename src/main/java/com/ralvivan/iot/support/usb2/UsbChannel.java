/*
 * Names the four USB channels and, for each one, the text that selects it on the channel node and
 * a shared pin state that marks it as held. claim sets the pin under the pin's lock only if the
 * shared count is zero. release checks for count 0 and state 1 before clearing the pin. isOn and
 * isBusy read the pin without taking the lock.
 */
package com.ralvivan.iot.support.usb2;

import com.ralvivan.iot.core.ipc.lock.state.LockState;
import com.ralvivan.iot.support.util.Preconditions;

import java.io.IOException;

enum UsbChannel {
	channel0("0"), channel1("1"), channel2("2"), channel3("3");
	private final String value;
	private final LockState pin;

	private UsbChannel(final String channelValue) {
		this.value = channelValue;
		// The lock name carries the channel value, so each channel gets its own pin; for example,
		// channel2 uses "Pin.UsbChannel.2".
		this.pin = LockState.of(LockState.DataType.Data2, "Pin.UsbChannel." + this.value);
	}

	public final UsbControl.ControlChannel toChannel() {
		switch (this) {
		case channel0:
			return UsbControl.ControlChannel.channel0;
		case channel1:
			return UsbControl.ControlChannel.channel1;
		case channel2:
			return UsbControl.ControlChannel.channel2;
		case channel3:
			return UsbControl.ControlChannel.channel3;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Requires the caller's own pin state to be 0. If the shared count is already above zero, it
	 * returns false and leaves the pin unchanged.
	 */
	boolean claim() {
		Preconditions.checkState(0 == pin.ownState());
		pin.shared().lock();
		try {
			if (pin.shared().count() > 0) {
				return false;
			}
			pin.shared().set();
			return true;
		} finally {
			pin.shared().unlock();
		}

	}

	boolean isOn() {
		final int pinState = pin.shared().state();
		Preconditions.checkState(0 == pinState || 1 == pinState);
		return (1 == pinState);
	}

	boolean isBusy() {
		return (pin.shared().count() > 0);
	}

	void release() {
		Preconditions.checkState(1 == pin.ownState());
		pin.shared().lock();
		try {
			final int pinCount = pin.shared().count();
			final int pinState = pin.shared().state();
			Preconditions.checkState(0 == pinCount);
			Preconditions.checkState(1 == pinState);
			pin.shared().clear();
		} finally {
			pin.shared().unlock();
		}
	}

	static void writeChannel(final UsbChannel channel) throws IOException {
		NodeFile.write(UsbNode.channel.path(), channel.value);
	}

	static UsbChannel readChannel() throws IOException {
		final String v = NodeFile.read(UsbNode.channel.path()).trim();
		if (v.equals(channel0.value)) {
			return channel0;
		}
		if (v.equals(channel1.value)) {
			return channel1;
		}
		if (v.equals(channel2.value)) {
			return channel2;
		}
		if (v.equals(channel3.value)) {
			return channel3;
		}
		throw new IllegalStateException("usb channel unknown content:" + v);
	}

}
