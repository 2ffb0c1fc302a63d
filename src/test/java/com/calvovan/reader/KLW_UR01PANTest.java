/*
 * Exercises KLW_UR01PAN, which reads through the static ADReaderInterface mReader and a reading
 * thread exposed as reader.thread. listen wires init results and tag events into concurrent
 * queues. The tests cover init, power kept by the reader across connections, inventory that
 * reports only in batches, a reading thread that starts again after idling or after unitReader, a
 * report that fails to parse, and a failed init. mReader and ADReaderInterface.unavailable are
 * static, so tearDown ends the reading thread and restores both before the next test.
 */
package com.calvovan.reader;

import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.model.EpcInfo;
import com.rfid.api.ADReaderInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class KLW_UR01PANTest {
    private static final String A = "E2000017221101441890AB12", B = "E28011606000020D6A2C3F11";
    /**
     * Keeps the original interface so tearDown can put it back after a test swaps in a stub.
     */
    private static final ADReaderInterface READER = KLW_UR01PAN.mReader;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final KLW_UR01PAN reader = new KLW_UR01PAN();
    /**
     * Concurrent queues let the reading thread add items while the test thread reads them through
     * waitFor.
     */
    private final Queue<Boolean> inits = new ConcurrentLinkedQueue<>();
    private final Queue<EpcInfo> single = new ConcurrentLinkedQueue<>();
    private final Queue<List<EpcInfo>> batches = new ConcurrentLinkedQueue<>();

    private void listen() {
        reader.setInitListener(inits::add);
        reader.setOnEventListener(new Device.OnEventListener() {
            public void onTagReadedEvent(EpcInfo tag) {
                single.add(tag);
            }

            public void onAnyTagReadedEvent(List<EpcInfo> data) {
                batches.add(data);
            }

            // QR callbacks are ignored; only tag events are checked here.
            public void onTagQrCodeEvent(EpcInfo tagInfo) {
            }

            public void onAnyQrCodeEvent(List<EpcInfo> data) {
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        reader.unitReader();
        if (reader.thread != null) {
            // Joining makes sure the reading thread has finished, so it cannot report into the
            // next test.
            reader.thread.join(5000);
        }
        KLW_UR01PAN.mReader = READER;
        ADReaderInterface.unavailable = false;
    }

    private Set<String> epcs() {
        // A TreeSet sorts the EPCs as strings, so A prints before B in the expected text.
        Set<String> seen = new TreeSet<>();
        for (List<EpcInfo> batch : batches) {
            for (EpcInfo tag : batch) {
                seen.add(tag.getEpc());
            }
        }
        return seen;
    }


    @Test
    public void initInventoryStopAndPowerKeptByTheReader() throws Exception {
        RfField.set(A, B);
        listen();
        assertTrue(reader.initReader(ctx));
        assertEquals("[true]", inits.toString());

        assertTrue(reader.setPower(25));
        // getPower returns the value directly here instead of through a listener.
        assertEquals(25, reader.getPower());

        reader.inventoryAnyTag();
        waitFor(() -> epcs().size() == 2);
        reader.stopReading();
        assertFalse(reader.isInventory());
        assertEquals("[" + A + ", " + B + "]", epcs().toString());
        EpcInfo first = batches.peek().get(0);
        // Each batch carries a single tag with a count of 1, and nothing arrives through the
        // single-tag callback.
        assertEquals(1, batches.peek().size());
        assertEquals(1, first.getCount());
        assertTrue(single.isEmpty());

        // the power block was saved: a new connection reads it back; none reads 0
        reader.unitReader();
        // With the connection closed by unitReader, getPower returns 0.
        assertEquals(0, reader.getPower());
        KLW_UR01PAN again = new KLW_UR01PAN();
        again.initReader(ctx);
        assertEquals(25, again.getPower());
    }

    @Test
    public void singleInventoryAlsoReportsInBatches() throws Exception {
        RfField.set(A);
        listen();
        reader.initReader(ctx);
        reader.inventoryTag();
        waitFor(() -> epcs().size() == 1);
        // inventoryTag also delivers through onAnyTagReadedEvent, so the single queue stays empty.
        assertTrue(single.isEmpty());

        // a restart after the reading thread has idled a while
        reader.stopReading();
        // The 400 ms pause leaves the reading thread idle before the next start, which must still
        // read.
        Thread.sleep(400);
        batches.clear();
        reader.inventoryAnyTag();
        waitFor(() -> epcs().size() == 1);

        // a new reading thread after unitReader ended the old one and a new init
        reader.unitReader();
        // The old thread has ended before the new init, so the read that follows must come from a
        // new thread.
        reader.thread.join(5000);
        batches.clear();
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> epcs().size() == 1);
    }

    @Test
    public void aReportThatDoesNotParseIsSkipped() throws Exception {
        // each round's first report is not an ISO 18000-6C tag report
        KLW_UR01PAN.mReader = new ADReaderInterface() {
            @Override
            public synchronized Object RDR_GetTagDataReport(byte mode) {
                // Every other mode falls through to the normal report, so the reader must skip the
                // bare Object and still collect both tags from later reports.
                return mode == 1 ? new Object() : super.RDR_GetTagDataReport(mode);
            }
        };
        RfField.set(A, B);
        listen();
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> epcs().size() == 2);
    }

    @Test
    public void initFailureGoesToTheListenerOnly() {
        ADReaderInterface.unavailable = true;
        listen();
        // initReader still returns true; the failure shows only as false at the listener, and
        // power reads 0.
        assertTrue(reader.initReader(ctx));
        assertEquals("[false]", inits.toString());
        assertEquals(0, reader.getPower());
    }
}
