/*
 * Drives a KLW_UH55EY1 reader against a simulated RF field that holds two tags with known EPCs and
 * TIDs, and checks what the reader reports through its listeners. JUnit builds a new test instance
 * for each test, so each test gets a fresh reader; setUp wires it to the shared Events recorder
 * and tearDown releases it with unitReader. run starts an inventory, polls until the expected tags
 * or a custom condition appear, and then stops it. The tests cover init, plain and filtered
 * inventory modes, TD and LED calls, power, and a failed init; the other reader tests reuse Events
 * and waitFor.
 */
package com.calvovan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.model.EpcInfo;
import com.rfid.transpacket.ReaderHelp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class KLW_UH55EY1Test {
    /**
     * The EPCs are public so the other tests can place the same two tags; setUp pairs each one
     * with its TID.
     */
    public static final String A = "E2000017221101441890AB12", B = "E28011606000020D6A2C3F11";
    static final String TID_A = "E201D0000000000000000001", TID_B = "E2801160200000000000ABCD";

    /** Records what a device hands to its listeners. */
    public static class Events implements Device.OnEventListener, Device.InitListener {
        /**
         * Copy-on-write lists let the test thread iterate them inside waitFor while inventory
         * events are being appended; both QR callbacks feed the one qr list.
         */
        public final List<EpcInfo> any = new CopyOnWriteArrayList<>(), single = new CopyOnWriteArrayList<>(),
                qr = new CopyOnWriteArrayList<>();
        public final List<Boolean> init = new CopyOnWriteArrayList<>();

        public void onTagReadedEvent(EpcInfo tag) { single.add(tag); }
        public void onAnyTagReadedEvent(List<EpcInfo> tags) { any.addAll(tags); }
        public void onTagQrCodeEvent(EpcInfo tag) { qr.add(tag); }
        public void onAnyQrCodeEvent(List<EpcInfo> tags) { qr.addAll(tags); }
        public void initResult(boolean result) { init.add(result); }

        /**
         * Clears only the two tag lists; the QR and init results are kept.
         */
        void clear() {
            any.clear();
            single.clear();
        }

        /** EPC to the last TID/TD seen for it in the batch events */
        Map<String, String> seen(boolean td) {
            // A TreeMap keeps the EPCs sorted, so a whole map compares with Map.of; a later event
            // for the same EPC overwrites an earlier one, and String.valueOf turns a missing TID
            // or TD into the text "null", which the assertions match.
            Map<String, String> out = new TreeMap<>();
            any.forEach(e -> out.put(e.getEpc(), String.valueOf(td ? e.getTd() : e.getTid())));
            return out;
        }
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then checks the condition once more, so
     * a late success still passes and a miss fails with "timed out".
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    final Events events = new Events();
    KLW_UH55EY1 reader = new KLW_UH55EY1();

    @Before
    public void setUp() {
        // Each argument joins an EPC and its TID with a slash; the TID inventory later reads these
        // TIDs back per EPC.
        RfField.set(A + "/" + TID_A, B + "/" + TID_B);
        reader.setOnEventListener(events);
        reader.setInitListener(events);
    }

    @After
    public void tearDown() {
        reader.unitReader();
    }

    /** Runs one inventory until both tags were reported (or until done, for the modes that only beep), then stops. */
    void run(Runnable start, BooleanSupplier done) throws InterruptedException {
        events.any.clear();
        events.single.clear();
        start.run();
        // Without a custom condition the run counts as done once both distinct EPCs have appeared,
        // in either the batch or the single list, whichever callback the mode uses.
        waitFor(done != null ? done : () -> {
            Set<String> epcs = new HashSet<>();
            events.any.forEach(e -> epcs.add(e.getEpc()));
            events.single.forEach(e -> epcs.add(e.getEpc()));
            return epcs.size() == 2;
        });
        // Stopping here means each later step starts with no inventory running.
        reader.stopReading();
    }

    @Test
    public void initInventoryStopAndPower() throws Exception {
        assertTrue(reader.initReader(RuntimeEnvironment.getApplication()));
        assertEquals(List.of(true), events.init);

        run(reader::inventoryAnyTag, null);
        // A plain inventory reports no TID, so each EPC maps to "null".
        assertEquals(Map.of(A, "null", B, "null"), events.seen(false));
        // stopped: with read mode back on, no more tags come
        events.any.clear();
        // Turning read mode back on and then waiting 200 ms with no events shows that the
        // inventory itself ended, not just the delivery of events.
        reader.setReadMode(true);
        Thread.sleep(200);
        assertTrue(events.any.isEmpty());

        // one tag at a time outside the any-tag mode
        run(reader::inventoryTag, null);
        // The single-tag mode reports through onTagReadedEvent, and tag B arrives with RSSI -50.
        assertTrue(events.single.stream().anyMatch(e -> e.getEpc().equals(B) && e.getRrsi() == -50));

        List<Integer> power = new CopyOnWriteArrayList<>();
        reader.setOnGotPowerListener(power::add);
        // The power listener already holds 21 when getPower returns, so the value is delivered on
        // the calling thread.
        assertTrue(reader.setPower(21));
        reader.getPower();
        assertEquals(List.of(21), power);
    }

    @Test
    public void filteredModesReadsAndLed() throws Exception {
        reader.initReader(RuntimeEnvironment.getApplication());
        RfField.Tag tagA = RfField.find(A), tagB = RfField.find(B);
        // Writes two bytes into tag B's reserved bank; the TD reads below return them as "1234",
        // while A's untouched TD reads "0000".
        tagB.write(RfField.RESERVED, 127, new byte[]{0x12, 0x34});

        // Filters on the first eight hex characters of B; waiting for four batch events gives a
        // wrong match on A time to show.
        run(() -> reader.inventoryByEpc(B.substring(0, 8), true), () -> events.any.size() >= 4);
        assertEquals(Map.of(B, "null"), events.seen(false));
        // An empty filter matches both tags, and this mode fills in each tag's TID.
        run(() -> reader.inventoryByTid(""), null);
        assertEquals(Map.of(A, TID_A, B, TID_B), events.seen(false));
        run(() -> reader.inventoryByTd(""), null);
        assertEquals(Map.of(A, "0000", B, "1234"), events.seen(true));

        // LED and find modes only beep; the LED inventory lights the LEDs
        run(() -> reader.inventoryByLightLed(""), () -> tagA.lit > 1 && tagB.lit > 1);
        // The deadline is fixed before run starts, so the find inventory runs for about 200 ms.
        long until = System.currentTimeMillis() + 200;
        run(() -> reader.inventoryByFindEpc(A), () -> System.currentTimeMillis() > until);
        assertTrue(events.any.isEmpty() && events.single.isEmpty());

        assertEquals("1234", reader.readTd(B));
        int lit = tagA.lit;
        // ledFixedFrequency returns 0 for a tag in the field and -1 for an EPC that matches no
        // tag.
        assertEquals(0, reader.ledFixedFrequency(A));
        assertEquals(-1, reader.ledFixedFrequency("E2990000"));
        assertTrue(reader.readFilterData(A));
        // The LED call and readFilterData on A add two flashes between them; the call for the
        // absent EPC adds none to A.
        assertEquals(lit + 2, tagA.lit);

        // LED inventory by TD: only the tag holding that TD lights and is reported with it
        lit = tagB.lit;
        events.any.clear();
        // With an empty first argument and TD "1234", only B holds that TD, so only B is reported
        // and lit; no stopReading follows, so ledFixedFrequencyStop ends the run.
        assertEquals(0, reader.inventoryLedTD("", "1234"));
        waitFor(() -> !events.any.isEmpty());
        reader.ledFixedFrequencyStop();
        assertEquals(Map.of(B, "1234"), events.seen(true));
        assertTrue(tagB.lit > lit);
        // a password-protected tag keeps its reserved bank closed
        tagA.write(RfField.RESERVED, 2, new byte[]{1, 2, 3, 4});
        assertNull(reader.readTd(A));
    }

    @Test
    public void initFailsWhenThePortIsHeld() {
        ReaderHelp other = new ReaderHelp();
        // A return of 0 means this second connection now holds the serial port at 115200 baud.
        assertEquals(0, other.Connect("/dev/ttyHSL0", 115200, 1));
        try {
            // KLW_UT05MS2 is assignable to the reader field, so tearDown releases it; its init
            // listener is set again because setUp wired only the first reader.
            reader = new KLW_UT05MS2();
            reader.setInitListener(events);
            reader.initReader(RuntimeEnvironment.getApplication());
            // The failure reaches the listener as false, and a later LED call returns -1.
            assertEquals(List.of(false), events.init);
            assertEquals(-1, reader.ledFixedFrequency(A));
        } finally {
            // Disconnecting in finally frees the port for later tests even when an assertion
            // fails.
            other.DisConnect();
        }
    }
}
