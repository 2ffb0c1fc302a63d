/*
 * Represents four USB channels, written to the channel node as "1" to "4", and tracks per-channel
 * ownership with a counter named after that value. acquire and release pair up around one owner:
 * acquire succeeds only when no other user holds the channel, and release expects exactly this
 * holder and no others. UsbControl drives these calls together with the static read and write
 * helpers.
 */
package com.ralvivan.iot.support.sdm450.usb;

import com.ralvivan.iot.common.ipc.sync.counter.LockState;
import com.ralvivan.iot.support.util.Preconditions;

import java.io.IOException;

enum UsbChannelSelect {
    channel0("1"),
    channel1("2"),
    channel2("3"),
    channel3("4"),
    ;

    private final String value;
    private final LockState counter;


    UsbChannelSelect(String value) {
        this.value = value;
        this.counter = LockState.create(LockState.Kind.Data2, "Pin.UsbChannel." + value);

    }

    public final UsbControl.ChannelId toChannelId() {
        switch (this) {
            case channel0:
                return UsbControl.ChannelId.channel0;
            case channel1:
                return UsbControl.ChannelId.channel1;
            case channel2:
                return UsbControl.ChannelId.channel2;
            case channel3:
                return UsbControl.ChannelId.channel3;
            default:
                throw new IllegalStateException();
        }
    }

    boolean acquire() {
        // A holder must not acquire twice; the local count is expected to be 0 here.
        Preconditions.checkState(counter.getLocalCount() == 0);
        counter.access().lock();
        try {
            // another user already holds this channel
            if (counter.access().othersCount() > 0) {
                // Returning inside try still runs the finally, so the counter lock is released on
                // both outcomes.
                return false;
            }
            counter.access().increase();
        } finally {
            counter.access().unlock();
        }
        return true;
    }

    boolean isInUse() {
        int count = this.counter.access().localCount();
        // The local count stays at 0 or 1 because acquire and release only move it between those
        // values.
        Preconditions.checkState(count == 0 || count == 1);
        return count == 1;
    }

    boolean hasUsers() {
        return 0 < counter.access().othersCount();
    }

    void release() {
        int count = this.counter.getLocalCount();
        // Release is valid only for the current single holder; the checks are repeated under the
        // lock so that no other user can appear between check and decrease.
        Preconditions.checkState(count == 1);

        this.counter.access().lock();
        try {
            int usersNum = this.counter.access().othersCount();
            int counterNum = this.counter.access().localCount();
            Preconditions.checkState(usersNum == 0);
            Preconditions.checkState(counterNum == 1);
            this.counter.access().decrease();
        } finally {
            this.counter.access().unlock();
        }

    }

    static void writeChannel(UsbChannelSelect channel) throws IOException {
        SysFile.write(UsbNode.channel.getPath(), channel.value);
    }

    static UsbChannelSelect readChannel() throws IOException {
        String value = SysFile.read(UsbNode.channel.getPath()).trim();
        if (value.equals(channel0.value)) {
            return channel0;
        } else if (value.equals(channel1.value)) {
            return channel1;
        } else if (value.equals(channel2.value)) {
            return channel2;
        } else if (value.equals(channel3.value)) {
            return channel3;
        } else {
            throw new IllegalStateException("usb channel unknown content:" + value);
        }
    }
}
