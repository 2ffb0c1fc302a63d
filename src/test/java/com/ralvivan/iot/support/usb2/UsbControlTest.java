/*
 * Drives UsbControl against the node files that UsbNodeFiles provides, reading each node back
 * after a call to check what that call wrote. The tests cover holding a channel alone: within this
 * process, from another process, and through the other UsbControl class that selects the same node
 * value. They also cover powering a channel in host or device mode and the DCDC and VBUS switches.
 * acquire gives null while a channel is held, so each test releases what it acquires before
 * acquiring it again.
 */
package com.ralvivan.iot.support.usb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.iot.core.shared.OtherProcess;
import com.ralvivan.iot.support.device.UsbNodeFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UsbControlTest extends UsbNodeFiles {
    @Test
    public void channelIsPoweredInOtgThenBackToDeviceAndReleased() {
        UsbControl usb = UsbControl.acquire(UsbControl.ControlChannel.channel2);
        assertTrue(usb.isActive());
        // one holder per channel
        assertNull(UsbControl.acquire(UsbControl.ControlChannel.channel2));

        // powerOnOtg writes the channel number to the channel node ("2" for channel2) and "1" to
        // host, mode and vbus_en. powerOffDevice clears vbus_en and mode and leaves the holder
        // inactive, which is why channel2 can be acquired again below.
        usb.powerOnOtg();
        assertEquals("2", node("channel"));
        assertEquals("1", node("host"));
        assertEquals("1", node("mode"));
        assertEquals("1", node("vbus_en"));
        usb.powerOffDevice();
        assertEquals("0", node("vbus_en"));
        assertEquals("0", node("mode"));
        assertFalse(usb.isActive());

        usb = UsbControl.acquire(UsbControl.ControlChannel.channel2);
        usb.enableOtg();
        assertEquals("1", node("host"));
        assertEquals("1", node("mode"));
        // no channel has vbus on, so the port goes back to device mode
        usb.switchToDevice();
        assertEquals("0", node("host"));
        assertEquals("0", node("mode"));

        usb = UsbControl.acquire(UsbControl.ControlChannel.channel0);
        usb.powerOn();
        assertEquals("0", node("channel"));
        assertEquals("1", node("vbus_en"));
        // A plain release, with no power-off call, still sets mode back to "0".
        usb.release();
        assertEquals("0", node("mode"));
        // Acquiring and releasing channel0 once more shows that the release above freed it.
        UsbControl.acquire(UsbControl.ControlChannel.channel0).release();
    }

    @Test
    public void aChannelHeldByAnotherProcessIsRefusedUntilThatProcessEnds() throws IOException {
        try (OtherProcess other = OtherProcess.hold(tmp.getRoot().getPath(), "count", "Pin.UsbChannel.1")) {
            assertNull(UsbControl.acquire(UsbControl.ControlChannel.channel1));
        }
        UsbControl.acquire(UsbControl.ControlChannel.channel1).release();
    }

    @Test
    public void aChannelHeldInThisProcessThroughSdm450IsRefusedUntilReleased() {
        // sdm450's channel0 selects node value "1", the same channel (and pin) as channel1 here
        com.ralvivan.iot.support.sdm450.usb.UsbControl held = com.ralvivan.iot.support.sdm450.usb.UsbControl
                .open(com.ralvivan.iot.support.sdm450.usb.UsbControl.ChannelId.channel0);
        assertNull(UsbControl.acquire(UsbControl.ControlChannel.channel1));
        held.release();
        UsbControl.acquire(UsbControl.ControlChannel.channel1).release();
    }

    @Test
    public void vbusOnlyInManualModeAndDcdcSwitch() throws IOException {
        try {
            // Here writeVbus(On) must throw IllegalStateException and leave vbus_en at "0".
            VbusState.writeVbus(VbusState.On);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("0", node("vbus_en"));

        UsbControl.enableDcdc();
        assertEquals("1", node("dcdc_en"));
        assertTrue(UsbControl.isDcdcOn());
        UsbControl.disableDcdc();
        assertFalse(UsbControl.isDcdcOn());
        // A dcdc_en value of "2", which is neither of the values written above, makes isDcdcOn
        // throw rather than report on or off.
        write("dcdc_en", "2");
        try {
            UsbControl.isDcdcOn();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
