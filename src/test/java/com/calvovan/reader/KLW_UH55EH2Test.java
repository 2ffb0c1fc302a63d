/*
 * Robolectric tests of KLW_UH55EH2 against the simulated UhfReader and RfField, covering init,
 * inventory, filtered reads, the TID option, the EPC write and power. listen registers listeners
 * that collect init results in order, single-tag events as an EPC-to-TID map and batch events as
 * whole lists. Each test fills the field itself and calls initReader, whose boolean result is
 * returned directly. tearDown releases the driver, waits up to 5 seconds for its reading thread to
 * end and marks the reader available again.
 */
package com.calvovan.reader;

import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.hdhe.uhf.reader.UhfReader;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.model.EpcInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class KLW_UH55EH2Test {
    private static final String A = "E2000017221101441890AB12", B = "E28011606000020D6A2C3F11";
    /** the project's drivers read 12 words of TID */
    private static final String TID_A = "E2801160200074CF085A0D01000000000000000000000001";
    /**
     * 48 hex digits make 24 bytes, that is 12 words.
     */
    private static final String TID_B = "E201D0A1200074CF085A0D02000000000000000000000002";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final KLW_UH55EH2 reader = new KLW_UH55EH2();
    private final Queue<Boolean> inits = new ConcurrentLinkedQueue<>();
    /** EPC to TID of each single-tag event */
    private final Map<String, String> single = new ConcurrentHashMap<>();
    /**
     * Each entry is one list exactly as the driver passed it.
     */
    private final Queue<List<EpcInfo>> batches = new ConcurrentLinkedQueue<>();

    private void listen() {
        reader.setInitListener(inits::add);
        reader.setOnEventListener(new Device.OnEventListener() {
            public void onTagReadedEvent(EpcInfo tag) {
                single.put(tag.getEpc(), tag.getTid());
            }

            public void onAnyTagReadedEvent(List<EpcInfo> data) {
                batches.add(data);
            }

            public void onTagQrCodeEvent(EpcInfo tagInfo) {
            }

            public void onAnyQrCodeEvent(List<EpcInfo> data) {
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        reader.unitReader();
        // The thread stays null when a test never started an inventory, so the join is skipped.
        if (reader.thread != null) {
            reader.thread.join(5000);
        }
        // Reset so that a later test does not inherit the failure mode set in
        // withoutReaderInitFailsAndNothingRuns.
        UhfReader.unavailable = false;
    }


    @Test
    public void initInventoryStopReadWriteAndPower() throws Exception {
        RfField.set(A + "/" + TID_A, B + "/" + TID_B);
        listen();
        assertTrue(reader.initReader(ctx));
        assertEquals("[true]", inits.toString());
        // init applies the stored power, the default 26 when none is stored
        assertEquals(26, DeviceSetting.getPower(ctx, "KLW-UH55EH2POWER", 0));

        reader.inventoryAnyTag();
        waitFor(() -> !batches.isEmpty());
        // The first batch holds both tags, A before B, in field order.
        List<EpcInfo> batch = batches.peek();
        assertEquals(A, batch.get(0).getEpc());
        assertEquals(B, batch.get(1).getEpc());
        // Batch mode fires no single-tag events.
        assertTrue(single.isEmpty());
        reader.stopReading();
        assertFalse(reader.isInventory());

        // the filtered read selects the tag that the EPC write then changes
        assertTrue(reader.readFilterData(B));
        assertFalse(reader.readFilterData("E2000017221101441890FFFF"));
        // Puts two bytes at word 127 of B's reserved bank; readTd reports them as space-separated
        // hex.
        RfField.find(B).write(RfField.RESERVED, 127, new byte[]{0x12, 0x34});
        assertEquals("12 34", reader.readTd(B));
        assertEquals(0, reader.writeEPC("300833B2DDD9014000000001"));
        // Index 1 is B's slot, so the write went to the tag the filtered read selected, while A at
        // index 0 is unchanged.
        assertEquals("300833B2DDD9014000000001", RfField.tags().get(1).epcHex());
        assertEquals(A, RfField.tags().get(0).epcHex());

        // A one-element array lets the lambda store the reported power.
        int[] got = new int[1];
        reader.setOnGotPowerListener(p -> got[0] = p);
        assertTrue(reader.setPower(18));
        // getPower both returns the power and passes it to the power listener.
        assertEquals(18, reader.getPower());
        assertEquals(18, got[0]);
    }

    @Test
    public void singleInventoryReportsEachTagAndItsTidWhenAsked() throws Exception {
        // a tag with a 6-word TID (the field's default), whose 12 words can't be read, is left out
        // when the TID is asked for
        RfField.set(A + "/" + TID_A, B + "/" + TID_B, "300833B2DDD9014000000001");
        listen();
        reader.initReader(ctx);
        // The TID option is set before inventoryTag, so this run reads TIDs.
        reader.setInventoryWithTid(true);
        reader.inventoryTag();
        waitFor(() -> single.size() == 2);
        reader.stopReading();
        // The TreeMap orders entries by EPC, so the string check does not depend on map or arrival
        // order.
        assertEquals("{" + A + "=" + TID_A + ", " + B + "=" + TID_B + "}", new TreeMap<>(single).toString());
        assertTrue(batches.isEmpty());

        reader.setInventoryWithTid(false);
        single.clear();
        // a restart after the reading thread has idled a while
        Thread.sleep(400);
        reader.inventoryTag();
        waitFor(() -> single.size() == 3);
        // With the option off the third tag's TID arrives as "". The ConcurrentHashMap would
        // reject a null value, so each event must carry a non-null TID.
        assertEquals("", single.get("300833B2DDD9014000000001"));
    }

    @Test
    public void readDataTellsWhetherATagAnswered() {
        RfField.set(A);
        reader.initReader(ctx);
        assertTrue(reader.readData());
        // With the field emptied no tag answers, so readData reports false.
        RfField.set();
        assertFalse(reader.readData());
    }

    @Test
    public void inventoryRunsAgainAfterCloseAndInit() throws Exception {
        RfField.set(A, B);
        listen();
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> !batches.isEmpty());
        reader.unitReader();
        // Waits for the old reading thread to end before the second init, so the events that
        // follow come from the restarted driver.
        reader.thread.join(5000);
        batches.clear();
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> !batches.isEmpty());
    }

    @Test
    public void withoutReaderInitFailsAndNothingRuns() {
        // The simulated UhfReader refuses to open, so init fails and the init listener hears
        // false.
        UhfReader.unavailable = true;
        listen();
        assertFalse(reader.initReader(ctx));
        assertEquals("[false]", inits.toString());
        reader.inventoryAnyTag();
        assertFalse(reader.isInventory());
        assertFalse(reader.readData());
        assertEquals("", reader.readTd(A));
        assertEquals(-1, reader.writeEPC(A));
        assertFalse(reader.setPower(20));
        // Even after a failed init, getPower returns 26, the value init would have applied.
        assertEquals(26, reader.getPower());
    }
}
