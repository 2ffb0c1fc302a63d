/*
 * Tests the sdm450 UsbControl against the node files set up by UsbNodeFiles, all of which start at
 * "0". It checks what each call writes to the channel, host, mode, vbus_en and dcdc_en nodes. It
 * also checks that a channel has only one holder, whether that holder is in this process, in
 * another process through OtherProcess, or is the usb2 UsbControl. Finally it checks that VBUS
 * cannot be switched on directly outside manual mode.
 */
package com.ralvivan.iot.support.sdm450.usb;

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
        UsbControl usb = UsbControl.open(UsbControl.ChannelId.channel1);
        // A successful open gives back an owning handle. A second open of the same channel gives
        // null while this handle holds it.
        assertTrue(usb.isOwned());
        // one holder per channel
        assertNull(UsbControl.open(UsbControl.ChannelId.channel1));

        usb.startOtgPower();
        // The channel node holds the channel index plus one: channel1 writes "2" here and channel3
        // writes "4" below.
        assertEquals("2", node("channel"));
        assertEquals("1", node("host"));
        assertEquals("1", node("mode"));
        assertEquals("1", node("vbus_en"));
        usb.stopPower();
        assertEquals("0", node("vbus_en"));
        assertEquals("0", node("mode"));
        // stopPower turns the power off and also gives up ownership, so the channel can be opened
        // again right away.
        assertFalse(usb.isOwned());

        usb = UsbControl.open(UsbControl.ChannelId.channel1);
        usb.startOtg();
        assertEquals("1", node("host"));
        // no channel has vbus on, so the port goes back to device mode
        usb.startDevice();
        // startDevice puts both host and mode back to "0".
        assertEquals("0", node("host"));
        assertEquals("0", node("mode"));

        usb = UsbControl.open(UsbControl.ChannelId.channel3);
        usb.powerOnVbus();
        assertEquals("4", node("channel"));
        assertEquals("1", node("vbus_en"));
        usb.release();
        assertEquals("0", node("mode"));
        // Opening channel3 again succeeds, which shows release freed it.
        UsbControl.open(UsbControl.ChannelId.channel3).release();
    }

    @Test
    public void aChannelHeldByAnotherProcessIsRefusedUntilThatProcessEnds() throws IOException {
        // The other process holds a count of Pin.UsbChannel.3, the counter checked for channel2
        // under the same plus-one mapping as the node values.
        try (OtherProcess other = OtherProcess.hold(tmp.getRoot().getPath(), "count", "Pin.UsbChannel.3")) {
            assertNull(UsbControl.open(UsbControl.ChannelId.channel2));
        }
        // The other process has exited, and a process that has ended no longer counts as a holder,
        // so channel2 opens again.
        UsbControl.open(UsbControl.ChannelId.channel2).release();
    }

    @Test
    public void aChannelHeldInThisProcessThroughUsb2IsRefusedUntilReleased() {
        // usb2's channel1 selects node value "1", the same channel (and pin) as channel0 here
        com.ralvivan.iot.support.usb2.UsbControl held = com.ralvivan.iot.support.usb2.UsbControl
                .acquire(com.ralvivan.iot.support.usb2.UsbControl.ControlChannel.channel1);
        // Refused because the usb2 handle holds the same channel.
        assertNull(UsbControl.open(UsbControl.ChannelId.channel0));
        held.release();
        UsbControl.open(UsbControl.ChannelId.channel0).release();
    }

    @Test
    public void vbusOnlyInManualModeAndDcdcSwitch() throws IOException {
        try {
            // Outside manual mode, writing On throws IllegalStateException and vbus_en stays at
            // "0".
            VbusEnable.writeVbusEnable(VbusEnable.On);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("0", node("vbus_en"));

        UsbControl.enableDcdc();
        // enableDcdc writes "1" to dcdc_en, and isDcdcOn reports the new state.
        assertEquals("1", node("dcdc_en"));
        assertTrue(UsbControl.isDcdcOn());
        UsbControl.disableDcdc();
        assertFalse(UsbControl.isDcdcOn());
    }
}
