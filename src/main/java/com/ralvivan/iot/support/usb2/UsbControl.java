/*
 * Hands out at most one controller per USB channel in this process and drives that channel's nodes
 * through it. acquire puts a new controller in the static map and claims the channel's pin. The
 * power and OTG methods then select the channel and write mode, host mode or vbus while holding
 * locker. release, switchToDevice and powerOffDevice end ownership: they drop the map entry, set
 * the channel back to Auto and release the pin. After that, the checks at the top of every method
 * fail for that instance. The dcdc methods are static and work without a controller.
 */
package com.ralvivan.iot.support.usb2;

import com.ralvivan.iot.core.ipc.lock.manager.LockManager;
import com.ralvivan.iot.support.util.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UsbControl {
    private final static String TAG = "UsbControl";

    /**
     * Public handle for a channel, since UsbChannel is package-private; each constant wraps the
     * UsbChannel of the same name.
     */
    public enum ControlChannel {
        channel0(UsbChannel.channel0), channel1(UsbChannel.channel1), channel2(UsbChannel.channel2), channel3(UsbChannel.channel3);
        private final UsbChannel channel;

        private ControlChannel(final UsbChannel channel) {
            this.channel = channel;
        }
    }

    /**
     * Holds at most one controller per channel. acquire adds entries, and release, switchToDevice
     * and powerOffDevice remove them; check-then-update steps synchronize on the map itself.
     */
    private final static Map<UsbChannel, UsbControl> controllers =
            Collections
                    .synchronizedMap(new HashMap<UsbChannel, UsbControl>());

    /**
     * Held around each group of node writes, because writeChannel picks which channel the
     * following mode, host and vbus writes apply to.
     */
    private final static LockManager locker = LockManager
            .of("UsbControlLocker");

    /**
     * Set only by open, from the result of claim, and never reset. After release, it is the
     * missing map entry that makes isActive fail.
     */
    private boolean active = false;
    private final UsbChannel channel;

    /**
     * Rejects a channel whose shared pin already reads on.
     */
    private UsbControl(final UsbChannel channel) {
        this.channel = channel;
        Preconditions.checkArgument(!this.channel.isOn());
    }

    /**
     * Requires this instance to be the mapped one and the pin to be off. The claim result is
     * stored in active and also returned, so a failed claim leaves active false.
     */
    private boolean open() {
        Preconditions.checkState(!this.active);
        Preconditions.checkState(this == UsbControl.controllers.get(this.channel));
        Preconditions.checkState(!this.channel.isOn());
        UsbControl.locker.lock();
        try {
            return this.active = this.channel.claim();
        } finally {
            UsbControl.locker.unlock();
        }
    }

    /**
     * Throws unless open succeeded; otherwise returns whether the map still points at this
     * instance, and when it does, also checks that the pin is on.
     */
    public boolean isActive() {
        Preconditions.checkState(this.active);
        final boolean isMine = this == controllers.get(this.channel);
        if (isMine) {
            Preconditions.checkState(this.channel.isOn());
        }
        return isMine;
    }

    /**
     * Always throws; the message says that USB need not and must not be switched off on purpose.
     */
    public void forbidClose() throws IllegalAccessException{
        throw new IllegalAccessException("不必/禁止主动关断Usb");
    }

    /**
     * Selects this channel, switches to Manual and turns vbus off, but keeps ownership. Manual is
     * written before vbus because writeVbus refuses unless the mode node reads Manual.
     */
    void powerOff() {
        Preconditions.checkState(this.active);
        Preconditions.checkState(this.isActive());
        Preconditions.checkState(this.channel.isOn());
        UsbControl.locker.lock();
        try {
            UsbChannel.writeChannel(this.channel);
            UsbMode.writeMode(UsbMode.Manual);
            VbusState.writeVbus(VbusState.Off);
        } catch (IOException e) {
            e.printStackTrace();
            // IO failures are rethrown unchecked; locker is still released in finally, but any
            // node writes made before the failure stay in place.
            throw new RuntimeException(e);
        } finally {
            UsbControl.locker.unlock();
        }
    }

    /**
     * Same sequence as powerOff with vbus on; the channel, mode, vbus order is needed for the same
     * Manual check.
     */
    public void powerOn() {
        Preconditions.checkState(this.active);
        Preconditions.checkState(this.isActive());
        Preconditions.checkState(this.channel.isOn());
        UsbControl.locker.lock();
        try {
            UsbChannel.writeChannel(this.channel);
            UsbMode.writeMode(UsbMode.Manual);
            VbusState.writeVbus(VbusState.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            UsbControl.locker.unlock();
        }
    }

    /**
     * Ends ownership without touching vbus or host mode. The map entry is removed before the
     * writes, and the pin is released in finally, so a failed write still leaves the channel free
     * to acquire again.
     */
    public void release() {
        Preconditions.checkState(this.isActive());
        Preconditions.checkState(this.active);
        Preconditions.checkState(this.channel.isOn());
        // acquire also synchronizes on the map, so it cannot see this channel half released
        // between the removal and the pin release.
        synchronized (UsbControl.controllers) {
            Preconditions.checkState(this == UsbControl.controllers.get(this.channel));
            UsbControl.controllers.remove(this.channel);
            UsbControl.locker.lock();
            try {
                UsbChannel.writeChannel(this.channel);
                UsbMode.writeMode(UsbMode.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                this.channel.release();
                UsbControl.locker.unlock();
            }
        }
    }

    /**
     * Writes host mode Otg and then Manual, without changing vbus; powerOnOtg does the same and
     * then turns vbus on.
     */
    public void enableOtg() {
        Preconditions.checkState(this.active);
        Preconditions.checkState(this.isActive());
        Preconditions.checkState(this.channel.isOn());
        UsbControl.locker.lock();
        try {
            UsbChannel.writeChannel(this.channel);
            HostMode.writeHostMode(HostMode.Otg);
            UsbMode.writeMode(UsbMode.Manual);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            UsbControl.locker.unlock();
        }
    }

    /**
     * Like release, but first sets host mode back to Device unless another channel still has vbus
     * on.
     */
    public void switchToDevice() {
        Preconditions.checkState(this.isActive());
        Preconditions.checkState(this.active);
        Preconditions.checkState(this.channel.isOn());
        synchronized (UsbControl.controllers) {
            Preconditions.checkState(this == UsbControl.controllers.get(this.channel));
            UsbControl.controllers.remove(this.channel);
            UsbControl.locker.lock();
            try {
                // isOtherChannelOn rewrites the channel node while scanning, so this channel has
                // to be selected again before the mode write.
                if (!isOtherChannelOn(this.channel)) {
                    HostMode.writeHostMode(HostMode.Device);
                }
                UsbChannel.writeChannel(this.channel);
                UsbMode.writeMode(UsbMode.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                this.channel.release();
                UsbControl.locker.unlock();
            }
        }
    }

    public void powerOnOtg() {
        Preconditions.checkState(this.active);
        Preconditions.checkState(this.isActive());
        Preconditions.checkState(this.channel.isOn());
        UsbControl.locker.lock();
        try {
            UsbChannel.writeChannel(this.channel);
            HostMode.writeHostMode(HostMode.Otg);
            UsbMode.writeMode(UsbMode.Manual);
            VbusState.writeVbus(VbusState.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            UsbControl.locker.unlock();
        }
    }

    /**
     * Like switchToDevice, but also turns vbus off. vbus is written before the switch to Auto
     * because writeVbus throws unless the mode node reads Manual.
     */
    public void powerOffDevice() {
        Preconditions.checkState(this.isActive());
        Preconditions.checkState(this.active);
        Preconditions.checkState(this.channel.isOn());
        synchronized (UsbControl.controllers) {
            Preconditions.checkState(this == UsbControl.controllers.get(this.channel));
            UsbControl.controllers.remove(this.channel);
            UsbControl.locker.lock();
            try {
                if (!isOtherChannelOn(this.channel)) {
                    HostMode.writeHostMode(HostMode.Device);
                }
                UsbChannel.writeChannel(this.channel);
                VbusState.writeVbus(VbusState.Off);
                UsbMode.writeMode(UsbMode.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                this.channel.release();
                UsbControl.locker.unlock();
            }
        }
    }

    // Selects each other channel in turn and reports whether any of them has vbus on.
    private boolean isOtherChannelOn(final UsbChannel thisChannel)
            throws IOException {
        for (final UsbChannel c : UsbChannel.values()) {
            if (c != thisChannel) {
                UsbChannel.writeChannel(c);
                // Stops at the first other channel with vbus on and leaves that channel selected.
                // For example, for channel1 with only channel3 on, it writes "0", "2", "3" and
                // returns true.
                if (VbusState.On == VbusState.readVbus()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null if the channel already has a controller or is held otherwise in this process, or
     * if the claim fails because another process holds it.
     */
    public synchronized static UsbControl acquire(
            final ControlChannel controlChannel) {
        Preconditions.checkArgument(null != controlChannel, "channel cannot be null");
        final UsbChannel channel = controlChannel.channel;
        // The labelled block lets a failed claim break out to the final return null after its map
        // entry has been removed.
        claim:
        synchronized (controllers) {
            // The isOn check catches a pin that already reads on even when this process has no map
            // entry for the channel.
            if (null != UsbControl.controllers.get(channel) || channel.isOn()) {
                return null;
            }
            {
                // Put in the map before open(), since open() requires this instance to be the
                // mapped one. The entry is removed again if the claim fails or throws.
                final UsbControl control = new UsbControl(channel);
                controllers.put(channel, control);
                try {
                    if (!control.open()) {
                        controllers.remove(channel);
                        break claim;
                    }
                } catch (RuntimeException e) {
                    controllers.remove(channel);
                    throw e;
                }
                return control;
            }
        }
        return null;
    }

    /**
     * Writes the dcdc_en node directly, without a controller and without taking the map lock or
     * locker.
     */
    public final static void enableDcdc() {
        try {
            DcdcState.writeState(DcdcState.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    public final static void disableDcdc() {
        try {
            DcdcState.writeState(DcdcState.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * A node value other than "1" or "0" surfaces as the IllegalStateException from readState.
     */
    public final static boolean isDcdcOn() {
        try {
            return DcdcState.On == DcdcState.readState();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
