package com.ralvivan.iot.support.usb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.iot.core.shared.OtherProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UsbControlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File nodes;

    @Before
    public void nodes() throws IOException {
        System.setProperty("ralvivan.root", tmp.getRoot().getPath());
        nodes = new File(tmp.getRoot(), "sys/class/xt_usb");
        assertTrue(nodes.mkdirs());
        for (String name : new String[]{"channel", "dcdc_en", "host", "mode", "vbus_en"}) {
            write(name, "0");
        }
    }

    @After
    public void noRoot() {
        System.clearProperty("ralvivan.root");
    }

    @Test
    public void channelIsPoweredInOtgThenBackToDeviceAndReleased() {
        UsbControl usb = UsbControl.acquire(UsbControl.ControlChannel.channel2);
        assertTrue(usb.isActive());
        // one holder per channel
        assertNull(UsbControl.acquire(UsbControl.ControlChannel.channel2));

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
        usb.release();
        assertEquals("0", node("mode"));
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
    public void vbusOnlyInManualModeAndDcdcSwitch() throws IOException {
        try {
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
        write("dcdc_en", "2");
        try {
            UsbControl.isDcdcOn();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    private void write(String name, String value) throws IOException {
        Files.write(new File(nodes, name).toPath(), value.getBytes(StandardCharsets.US_ASCII));
    }

    private String node(String name) {
        try {
            return new String(Files.readAllBytes(new File(nodes, name).toPath()), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
