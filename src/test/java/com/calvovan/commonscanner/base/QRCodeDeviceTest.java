/*
 * Robolectric tests of QRCodeDevice, which stores a scanner name and builds an IBarScan for it;
 * each scanner is driven through init, start, stop and unInit with real broadcasts. The helpers
 * send a result broadcast and idle the main looper so that registered receivers run before the
 * next assertion, and they read back the broadcasts the scanner itself sent. Two scanner families
 * are covered: those that configure a scanner service and then only listen, and those that drive
 * the service with scan and stop broadcasts.
 */
package com.calvovan.commonscanner.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calvovan.qrcode.KLW_UH55EH3_QR;
import com.calvovan.qrcode.KLW_UH55EY1_QR;
import com.calvovan.qrcode.RlkC72DeviceQR;
import com.calvovan.reader.RlkUH55ED1QRDevice;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.interfaces.IBarScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QRCodeDeviceTest {
    /**
     * Action the service-based scanners ask the service to use and then listen on, with the text
     * under the scannerdata extra.
     */
    private static final String SERVICE_RESULT = "com.android.server.scannerservice.broadcast";
    /**
     * Action the other family listens on, with the result as a byte array under the data extra.
     */
    private static final String RFID_SCAN = "com.rfid.SCAN";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every code handed to a listener, in arrival order; the loop tests clear it for each scanner.
     */
    private final List<String> codes = new ArrayList<>();

    private IBarScan scanner(String name) {
        QRCodeDevice.setDevice(app, name);
        return QRCodeDevice.getDevice(app);
    }

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        // Sent broadcasts wait on the main looper; idling it runs the receivers now, so the next
        // assertion sees their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serviceResult(String text) {
        deliver(new Intent(SERVICE_RESULT).putExtra("scannerdata", text));
    }

    private void rfidScan(String text) {
        deliver(new Intent(RFID_SCAN).putExtra("data", text.getBytes()));
    }

    /** Broadcasts the scanner sent, by action prefix, in order. */
    private List<Intent> sent(String actionPrefix) {
        // The recorded broadcasts include the test's own deliveries; the prefixes passed in match
        // neither SERVICE_RESULT nor RFID_SCAN, so only what the scanner sent is kept.
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(actionPrefix)) {
                out.add(i);
            }
        }
        return out;
    }

    @Test
    public void scannerIsBuiltFromThePersistedName() {
        // nothing set: DeviceSetting's default name, KLW-UH55EC2-QR
        assertEquals(RlkC72DeviceQR.class, QRCodeDevice.getDevice(app).getClass());

        // LinkedHashMap keeps insertion order, so its keys must equal getAllDevice in order;
        // several names map to the same scanner class.
        Map<String, Class<?>> built = new LinkedHashMap<>();
        built.put("KLW-UH55EC2-QR", RlkC72DeviceQR.class);
        built.put("KLW_UH55EH3-QR", KLW_UH55EH3_QR.class);
        built.put("KLW-UH55EX1-QR", RlkUH55ED1QRDevice.class);
        built.put("KLW-UH55EY1-QR", KLW_UH55EY1_QR.class);
        built.put("KLW_UT05MS1-QR", RlkUH55ED1QRDevice.class);
        built.put("KLW_UT55KM2-QR", RlkUH55ED1QRDevice.class);
        assertEquals(new ArrayList<>(built.keySet()), QRCodeDevice.getAllDevice());
        for (Map.Entry<String, Class<?>> e : built.entrySet()) {
            QRCodeDevice.setDevice(app, e.getKey());
            assertEquals(e.getKey(), DeviceSetting.getQRDevice(app));
            assertEquals(e.getKey(), e.getValue(), QRCodeDevice.getDevice(app).getClass());
        }
        // an unknown name, or one with the other separator, gives the default scanner
        for (String name : new String[]{"KLW-UH55XX9-QR", "KLW-UH55EH3-QR"}) {
            // The fallback here is the class for the underscore EH3 name, not the class built when
            // nothing is stored, so the hyphen spelling falls through to it.
            assertEquals(KLW_UH55EH3_QR.class, scanner(name).getClass());
        }
    }

    @Test
    public void defaultScannerHandsAScanToTheListener() {
        IBarScan scanner = QRCodeDevice.getDevice(app);
        scanner.setOnBarCodeResultListener(codes::add);
        scanner.init(app);
        scanner.start();
        // Line breaks inside a result are removed before delivery: "6901234\n567\n" reaches the
        // listener as "6901234567".
        serviceResult("6901234\n567\n");
        scanner.stop();
        scanner.unInit();

        assertEquals(Arrays.asList("6901234567"), codes);
    }

    @Test
    public void scannerServiceScannersConfigureTheServiceAndListenUntilUnInit() {
        for (String name : new String[]{"KLW-UH55EC2-QR", "KLW-UH55EX1-QR", "KLW_UT05MS1-QR", "KLW_UT55KM2-QR"}) {
            shadowOf(app).clearBroadcastIntents();
            codes.clear();
            IBarScan scanner = scanner(name);
            scanner.init(app);
            // Sent before any listener is set, so the result is dropped and never reaches codes
            // later.
            serviceResult("no listener yet");
            scanner.setOnBarCodeResultListener(codes::add);
            scanner.init(app); // a second init registers no second receiver

            // each init tells the service to broadcast its results where the receiver listens
            List<Intent> settings = sent("com.android.scanner.service_settings");
            // Two settings broadcasts for two init calls: the service is configured again even
            // though the receiver is registered only once.
            assertEquals(name, 2, settings.size());
            assertEquals(SERVICE_RESULT, settings.get(0).getStringExtra("action_barcode_broadcast"));
            assertEquals("scannerdata", settings.get(0).getStringExtra("key_barcode_broadcast"));
            assertEquals("BROADCAST", settings.get(0).getStringExtra("barcode_send_mode"));

            // the trigger is the device's scan key: start and stop send nothing
            int before = shadowOf(app).getBroadcastIntents().size();
            assertFalse(scanner.start());
            assertFalse(scanner.stop());
            assertEquals(before, shadowOf(app).getBroadcastIntents().size());

            // An empty result reaches no listener, which is why only "AB" is expected from these
            // two.
            serviceResult("");
            serviceResult("A\nB");
            scanner.unInit();
            // The receiver is gone after unInit, so this result is not recorded.
            serviceResult("after unInit");
            assertEquals(name, Arrays.asList("AB"), codes);
        }
    }

    @Test
    public void scanUtilScannersDriveTheServiceAndReadItsBroadcast() {
        for (String name : new String[]{"KLW_UH55EH3-QR", "KLW-UH55EY1-QR"}) {
            shadowOf(app).clearBroadcastIntents();
            codes.clear();
            IBarScan scanner = scanner(name);
            assertFalse(scanner.start()); // not initialised: nothing to trigger
            assertTrue(scanner.init(app));
            rfidScan("no listener yet");
            scanner.setOnBarCodeResultListener(codes::add);
            assertTrue(scanner.start());
            // The listener is not called for a scan broadcast that carries no data extra.
            deliver(new Intent(RFID_SCAN)); // no data
            // Unlike the service family, the data reaches the listener unchanged, trailing line
            // break included.
            rfidScan("QR-1\n");
            assertTrue(scanner.stop());
            // unInit sends STOP_SCAN, then SCAN_MODE with mode 1, then CLOSE, as the expected
            // action list below shows.
            assertTrue(scanner.unInit());
            // The receiver is unregistered after unInit, so this result is not recorded.
            rfidScan("after unInit");

            assertEquals(name, Arrays.asList("QR-1\n"), codes);
            List<String> actions = new ArrayList<>();
            List<Integer> modes = new ArrayList<>();
            for (Intent i : sent("com.calvovan.scanner.")) {
                // Stripping the shared prefix lets the actions be compared by their suffix alone.
                actions.add(i.getAction().substring("com.calvovan.scanner.".length()));
                // Only broadcasts that carry a mode extra add to the list; in the expected
                // sequence these are the two SCAN_MODE ones.
                if (i.hasExtra("mode")) {
                    modes.add(i.getIntExtra("mode", -1));
                }
            }
            // mode 0 while in use (results as broadcast), back to 1 at unInit
            assertEquals(name, Arrays.asList("SCAN_MODE", "SCAN", "STOP_SCAN", "STOP_SCAN", "SCAN_MODE", "CLOSE"), actions);
            assertEquals(name, Arrays.asList(0, 1), modes);
        }
    }
}
