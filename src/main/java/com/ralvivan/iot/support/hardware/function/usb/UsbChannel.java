/*
 * Selects and reports which of four USB channels is active by writing and reading the channel
 * register node through UsbRegisters, with each constant stored as the one-based text "1" to "4".
 */
package com.ralvivan.iot.support.hardware.function.usb;

import java.io.IOException;

enum UsbChannel {
    /**
     * Register text is one more than the constant's suffix, for example channel2 writes "3".
     */
    channel0("1"),
    channel1("2"),
    channel2("3"),
    channel3("4");
    private final String value;

    UsbChannel(String value) {
        this.value = value;
    }

    /**
     * Maps to the UsbPort.Channel constant of the same name; the default branch cannot be hit by
     * any of the four constants.
     */
    public final UsbPort.Channel toChannel() {
        switch (this) {
            case channel0:
                return UsbPort.Channel.channel0;
            case channel1:
                return UsbPort.Channel.channel1;
            case channel2:
                return UsbPort.Channel.channel2;
            case channel3:
                return UsbPort.Channel.channel3;
            default:
                throw new IllegalStateException();

        }
    }

    /**
     * Writes the constant's text to the channel node; an IOException from the register write
     * propagates.
     */
    static void setChannel(final UsbChannel channel) throws IOException {
        UsbRegisters.write(
                UsbNode.channel.path(),
                channel.value);
    }

    /**
     * Content is trimmed first, so "2\n" yields channel1; any other text throws
     * IllegalStateException carrying the content.
     */
    static UsbChannel getChannel() throws IOException {
        final String content = UsbRegisters.read(
                UsbNode.channel
                        .path()).trim();

        if (content.equals(channel0.value)) {
            return channel0;
        } else if (content.equals(channel1.value)) {
            return channel1;
        } else if (content.equals(channel2.value)) {
            return channel2;
        } else if (content.equals(channel3.value)) {
            return channel3;
        } else {
            throw new IllegalStateException("usb channel unknown content:" + content);
        }
    }
}
