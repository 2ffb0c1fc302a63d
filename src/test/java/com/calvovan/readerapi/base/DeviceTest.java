/*
 * Tests shared Device behaviour through two readers. It checks how initReader parses a connect
 * string into connectModel, how read mode, the listener and TID validation gate events, and how
 * the LED timer flashes once or repeats until stopped. The shared Events recorder collects the
 * results, and waitFor waits for them.
 */
package com.calvovan.readerapi.base;

import static com.calvovan.reader.KLW_UH55EY1Test.A;
import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvovan.reader.KLW_UH55EY1;
import com.calvovan.reader.KLW_UH55EY1Test.Events;
import com.calvovan.reader.KLW_UR04PI1;
import com.calvovan.readerapi.model.EpcInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Events events = new Events();

    KLW_UR04PI1 connect(String connectStr, int type) throws InterruptedException {
        KLW_UR04PI1 device = new KLW_UR04PI1();
        device.setInitListener(events);
        // initReader returns true even when the connection fails, so the helper waits for one more
        // init result to know that init has finished.
        int before = events.init.size();
        assertTrue(device.initReader(ctx, connectStr, type));
        waitFor(() -> events.init.size() > before);
        return device;
    }

    @Test
    public void connectStringIsParsedIntoConnectModel() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Type 1 splits "ip:port" into ip and port; nothing listens on that port, so this init
        // fails.
        Device.ConnectModel net = connect("127.0.0.1:" + port, 1).connectModel;
        assertEquals("127.0.0.1", net.getIp());
        assertEquals(String.valueOf(port), net.getPort());
        // Type 2 splits "com:baud" into com and baud rate; without a colon the baud rate stays
        // null.
        Device.ConnectModel serial = connect("com5:57600", 2).connectModel;
        assertEquals("com5", serial.getCom());
        assertEquals("57600", serial.getBaudRate());
        assertNull(connect("com7", 2).connectModel.getBaudRate());
        // With type 3 the ip stays null.
        assertNull(connect("x", 3).connectModel.getIp());
        // nothing reachable behind these, nor behind an empty string: each init is reported as failed
        assertNull(connect("", 1).connectModel);
        assertEquals(List.of(false, false, false, false, false), events.init);

        // a reader that takes no connect parameters ignores the string and opens its own port
        KLW_UH55EY1 local = new KLW_UH55EY1();
        local.setInitListener(events);
        events.init.clear();
        local.initReader(ctx, "", 1);
        assertEquals(List.of(true), events.init);
        // KLW_UH55EY1 reports success and leaves connectModel null.
        assertNull(local.connectModel);
        local.unitReader();
    }

    @Test
    public void eventsNeedReadModeAndListenerAndValidTidWhenAsked() {
        KLW_UH55EY1 device = new KLW_UH55EY1();
        EpcInfo kiloway = new EpcInfo("E2001", "E201D0000000", 1), other = new EpcInfo("E2002", "E2801160", 1),
                noTid = new EpcInfo("E2003", 1);
        // Without a listener, the event is dropped.
        device.onTagReadedEvent(kiloway);
        device.setOnEventListener(events);
        // Read mode starts off, so neither tag callback delivers yet.
        device.onTagReadedEvent(kiloway);
        device.onAnyTagReadedEvent(List.of(kiloway));
        device.onTagQrCodeEvent(noTid); // QR codes need no read mode
        device.setReadMode(true);
        device.onTagReadedEvent(other);
        device.onAnyTagReadedEvent(List.of(noTid));
        device.setValidateCalvovanLabel(true);
        // With validation on, only the first of the three reaches the single list; the tag with
        // the other TID and the one with no TID are dropped.
        for (EpcInfo tag : List.of(kiloway, other, noTid)) {
            device.onTagReadedEvent(tag);
        }
        device.onAnyTagReadedEvent(List.of(other)); // batches are not validated
        device.removeOnEventListener();
        // After removeOnEventListener, nothing is delivered.
        device.onTagReadedEvent(kiloway);

        // Trace: single gets E2002 while read mode is on without validation, then E2001 in the
        // validated loop; any gets E2003 and then the unvalidated E2002 batch; the QR event
        // arrived before read mode was set.
        assertEquals(List.of("E2002", "E2001"), events.single.stream().map(EpcInfo::getEpc).collect(Collectors.toList()));
        assertEquals(List.of("E2003", "E2002"), events.any.stream().map(EpcInfo::getEpc).collect(Collectors.toList()));
        assertEquals(List.of(noTid), events.qr);
    }

    @Test
    public void ledTimerLightsOnceOrRepeatsUntilStopped() throws Exception {
        RfField.set(A);
        RfField.Tag tag = RfField.find(A);
        KLW_UH55EY1 device = new KLW_UH55EY1();
        device.initReader(ctx);
        List<String> epcs = List.of(A);
        AtomicInteger stops = new AtomicInteger();
        try {
            // no stay and no interval: one flash, on the caller's thread
            assertEquals(0, device.ledFixedFrequency(epcs, 0, 0, stops::incrementAndGet));
            assertEquals(1, tag.lit);
            // a stay and no interval: one flash, then the listener hears the end
            device.ledFixedFrequency(epcs, 30, 0, stops::incrementAndGet);
            waitFor(() -> stops.get() == 1);
            assertEquals(2, tag.lit);
            // The timer thread must finish before it is reused for the repeating form.
            waitFor(() -> !device.threadUtil.isRunning);
            // with an interval it flashes again and again until stopped
            device.ledFixedFrequency(epcs, 10, 10, stops::incrementAndGet);
            waitFor(() -> tag.lit >= 5);
            device.ledFixedFrequencyStop();
            // No flash comes in the 200 ms after ledFixedFrequencyStop, and the count stays at 1,
            // so neither the repeating run nor its stop calls the listener.
            int lit = tag.lit;
            Thread.sleep(200);
            assertEquals(lit, tag.lit);
            assertEquals(1, stops.get());
        } finally {
            device.unitReader();
        }
    }
}
