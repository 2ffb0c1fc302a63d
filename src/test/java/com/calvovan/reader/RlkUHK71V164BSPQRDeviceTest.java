/*
 * Checks the QR side of RlkUHK71V164BSPQRDevice, which talks to a scanner service through
 * broadcasts: it sends actions under a scanner prefix and receives codes through a com.rfid.SCAN
 * broadcast. The test drives init, initQR, scanning, stopping and unitQR, then compares the
 * actions sent with the codes delivered.
 */
package com.calvovan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calvovan.reader.KLW_UH55EY1Test.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RlkUHK71V164BSPQRDeviceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** what was asked of the scanner service */
    List<String> sent() {
        // The prefix "com.calvovan.scanner." is 21 characters long, so "com.calvovan.scanner.SCAN"
        // becomes "SCAN".
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).filter(a -> a.startsWith("com.calvovan.scanner."))
                .map(a -> a.substring(21)).collect(Collectors.toList());
    }

    void scanned(String code) {
        // The code travels as UTF-8 bytes under the "data" extra; idling the main looper runs the
        // registered receiver before the method returns.
        app.sendBroadcast(new Intent("com.rfid.SCAN").putExtra("data", code.getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrCodesReachTheListenerBetweenInitAndUnit() {
        Events events = new Events();
        RlkUHK71V164BSPQRDevice device = new RlkUHK71V164BSPQRDevice();
        device.setOnEventListener(events);
        device.setInitListener(events);
        device.initReader(app);
        assertEquals(List.of(true), events.init);

        device.startScanQR(); // nothing to scan with before initQR
        device.initQR();
        device.startScanQR();
        scanned("QR-4711");
        device.stopScanQR();
        assertEquals(1, events.qr.size());
        // A scanned code arrives as an EpcInfo whose EPC is the code text.
        assertEquals("QR-4711", events.qr.get(0).getEpc());

        device.unitQR();
        scanned("QR-0815");
        // After unitQR, a scan no longer reaches the listener.
        assertEquals(1, events.qr.size());
        // This is the full broadcast order across all the calls, including those made by unitQR.
        assertEquals(List.of("SCAN_MODE", "SCAN", "STOP_SCAN", "STOP_SCAN", "SCAN_MODE", "CLOSE"), sent());
        // unitQR also leaves no receiver registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
