/*
 * Gives one caller at a time ownership of a USB channel and sets that channel's vbus, mode and
 * host values through the node helpers. open registers a control in CONTROLS and acquires the
 * channel's counter; the power and mode methods then require the control to be opened and still
 * registered. release, startDevice and stopPower each end ownership by removing the entry and
 * releasing the channel. After that, isOwned returns false and every other instance method fails
 * its checks, so a new open is needed. A static lock manager serializes the node writes.
 */
package com.ralvivan.iot.support.sdm450.usb;

import com.ralvivan.iot.common.ipc.sync.lock.LockManager;
import com.ralvivan.iot.support.util.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UsbControl {
    private static final String TAG = "UsbControl";
    /**
     * Maps each channel to the single control that owns it in this process; every put and remove
     * happens under synchronized (CONTROLS).
     */
    private static final Map<UsbChannelSelect, UsbControl> CONTROLS = Collections.synchronizedMap(new HashMap<UsbChannelSelect, UsbControl>());
    private static final LockManager lock = LockManager.of("UsbControlLocker");
    /**
     * Set by acquire only when the channel counter was obtained, and never reset, so a control
     * cannot be reopened.
     */
    private boolean opened = false;
    private final UsbChannelSelect channel;

    private UsbControl(UsbChannelSelect channel) {
        this.channel = channel;
        Preconditions.checkArgument(!channel.isInUse());
    }

    private boolean acquire() {
        Preconditions.checkState(!opened);
        // open registers the control before calling acquire, which is why this check holds.
        Preconditions.checkState(this == CONTROLS.get(channel));
        Preconditions.checkState(!channel.isInUse());

        boolean result;
        lock.lock();
        try {
            // opened records the outcome, so a failed acquire leaves the control unopened and open
            // discards it.
            opened = result = channel.acquire();
        } finally {
            lock.unlock();
        }
        return result;
    }

    public boolean isOwned() {
        Preconditions.checkState(opened);
        if (this == CONTROLS.get(channel)) {
            Preconditions.checkState(channel.isInUse());
            return true;
        } else {
            return false;
        }
    }

    public void shutdown() throws IllegalAccessException {
        // Always throws IllegalAccessException, whatever the state.
        throw new IllegalAccessException("不必/禁止主动关断Usb");

    }

    public void powerOnVbus() {
        Preconditions.checkState(opened);
        Preconditions.checkState(isOwned());
        Preconditions.checkState(channel.isInUse());
        lock.lock();
        try {
            // The channel is written first, as isVbusOnElsewhere does before reading vbus; Manual
            // must be written before vbus because writeVbusEnable throws unless the mode reads
            // Manual.
            UsbChannelSelect.writeChannel(channel);
            UsbMode.writeMode(UsbMode.Manual);
            VbusEnable.writeVbusEnable(VbusEnable.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    public void release() {
        Preconditions.checkState(isOwned());
        Preconditions.checkState(opened);
        Preconditions.checkState(channel.isInUse());
        // Removing the entry and releasing the counter both happen under CONTROLS, so open cannot
        // hand the channel to a new control in between.
        synchronized (CONTROLS) {
            Preconditions.checkState(this == CONTROLS.get(channel));
            CONTROLS.remove(channel);
            lock.lock();
            try {
                UsbChannelSelect.writeChannel(channel);
                UsbMode.writeMode(UsbMode.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                // Runs even when a node write fails, so the channel counter is given back and the
                // IOException still surfaces as a RuntimeException.
                channel.release();
                lock.unlock();
            }
        }
    }

    public void startOtg() {
        Preconditions.checkState(opened);
        Preconditions.checkState(isOwned());
        Preconditions.checkState(channel.isInUse());
        lock.lock();
        try {
            UsbChannelSelect.writeChannel(channel);
            UsbMode.writeMode(UsbMode.Manual);
            HostMode.writeHostMode(HostMode.Otg);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    public void startDevice() {
        Preconditions.checkState(isOwned());
        Preconditions.checkState(opened);
        Preconditions.checkState(channel.isInUse());
        synchronized (CONTROLS) {
            Preconditions.checkState(this == CONTROLS.get(channel));
            CONTROLS.remove(channel);
            lock.lock();
            try {
                // host mode goes back to device only when no other channel still has vbus on
                if (false == isVbusOnElsewhere(channel)) {
                    HostMode.writeHostMode(HostMode.Device);
                }
                // isVbusOnElsewhere may leave another channel selected, so this channel is written
                // again before Auto mode is set.
                UsbChannelSelect.writeChannel(channel);
                UsbMode.writeMode(UsbMode.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.release();
                lock.unlock();
            }
        }
    }

    public void startOtgPower() {
        Preconditions.checkState(opened);
        Preconditions.checkState(isOwned());
        Preconditions.checkState(channel.isInUse());
        lock.lock();
        try {
            UsbChannelSelect.writeChannel(channel);
            // Combines the writes of startOtg and powerOnVbus in one locked step; Manual is still
            // written before vbus because writeVbusEnable requires it.
            HostMode.writeHostMode(HostMode.Otg);
            UsbMode.writeMode(UsbMode.Manual);
            VbusEnable.writeVbusEnable(VbusEnable.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    public void stopPower() {
        Preconditions.checkState(isOwned());
        Preconditions.checkState(opened);
        Preconditions.checkState(channel.isInUse());
        synchronized (CONTROLS) {
            Preconditions.checkState(this == CONTROLS.get(channel));
            CONTROLS.remove(channel);
            lock.lock();
            try {
                // host mode goes back to device only when no other channel still has vbus on
                if (false == isVbusOnElsewhere(channel)) {
                    HostMode.writeHostMode(HostMode.Device);
                }
                UsbChannelSelect.writeChannel(channel);
                // Vbus goes off before Auto is written, because writeVbusEnable throws once the
                // mode reads anything but Manual.
                VbusEnable.writeVbusEnable(VbusEnable.Off);
                UsbMode.writeMode(UsbMode.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.release();
                lock.unlock();
            }
        }
    }

    /**
     * For example, for channel1 it selects and reads channel0, channel2, then channel3, and
     * returns true at the first one whose vbus reads On; the selected channel is left changed.
     */
    private boolean isVbusOnElsewhere(UsbChannelSelect excludeSelected) throws IOException {
        // selects each other channel in turn to read its vbus state
        for (UsbChannelSelect usbChannel : UsbChannelSelect.values()) {
            if (usbChannel == excludeSelected) {
                continue;
            }
            UsbChannelSelect.writeChannel(usbChannel);
            if (VbusEnable.readVbusEnable() == VbusEnable.On) {
                return true;
            }
        }
        return false;
    }

    public static synchronized UsbControl open(ChannelId channel) {
        Preconditions.checkArgument(channel != null, "channel cannot be null");
        UsbChannelSelect selected = channel.channel;
        synchronized (CONTROLS) {
            // Returns null when this process already holds the channel, either through a
            // registered control or through a local count.
            if (CONTROLS.get(selected) != null || selected.isInUse()) {
                return null;
            }
            UsbControl control = new UsbControl(selected);
            // Registered before acquire, which checks this entry; a false result or a
            // RuntimeException removes it again so that a later open can retry.
            CONTROLS.put(selected, control);
            try {
                if (control.acquire()) {
                    return control;
                } else {
                    CONTROLS.remove(selected);
                    return null;
                }
            } catch (RuntimeException e) {
                CONTROLS.remove(selected);
                throw e;
            }
        }
    }

    /**
     * The DC-DC helpers need no ownership; an IOException becomes a RuntimeException, and isDcdcOn
     * also throws IllegalStateException on unknown node content.
     */
    public static final void enableDcdc() {
        try {
            DcdcEnable.writeState(DcdcEnable.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static final void disableDcdc() {
        try {
            DcdcEnable.writeState(DcdcEnable.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static final boolean isDcdcOn() {
        try {
            return DcdcEnable.On == DcdcEnable.readState();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Public handle for the package-private channel enum, so callers outside this package can name
     * a channel for open.
     */
    public enum ChannelId {
        channel0(UsbChannelSelect.channel0),
        channel1(UsbChannelSelect.channel1),
        channel2(UsbChannelSelect.channel2),
        channel3(UsbChannelSelect.channel3),
        ;

        private final UsbChannelSelect channel;

        ChannelId(UsbChannelSelect channel) {
            this.channel = channel;
        }
    }
}
