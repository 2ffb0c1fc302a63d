/*
 * Checks a KLW_UH55XL1 reader that polls a simulated field from its own inventory thread. The
 * tests cover a failed and a successful init, batch and single inventory, ending the poller with
 * unitReader, antenna selection and power on every antenna. setUp marks a reader as attached,
 * places two tags with B on antenna 3, and routes init, tag and power results into lists that the
 * tests assert on.
 */
package com.calvovan.reader;

import static com.calvovan.reader.KLW_UH55EH3Test.A;
import static com.calvovan.reader.KLW_UH55EH3Test.B;
import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvovan.readerapi.model.EpcInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class KLW_UH55XL1Test {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Boolean> inits = new ArrayList<>();
    private final List<Integer> powers = new ArrayList<>();
    private final KLW_UH55EY1Test.Events events = new KLW_UH55EY1Test.Events();
    private final KLW_UH55XL1 reader = new KLW_UH55XL1();

    @Before
    public void setUp() {
        RfField.readerAttached = true;
        RfField.set(A, B);
        // Only B sits on antenna 3, which chosenAntennasOnly relies on.
        RfField.find(B).antenna = 3;
        reader.setInitListener(inits::add);
        reader.setOnEventListener(events);
        reader.setOnGotPowerListener(powers::add);
    }

    @After
    public void tearDown() {
        reader.unitReader();
    }

    @Test
    public void initInventoryAndStop() throws InterruptedException {
        RfField.readerAttached = false;
        // With no reader attached, init returns false; the inventory and getPower calls that
        // follow run before any successful init, and power then reads 0.
        assertFalse(reader.initReader(ctx));
        RfField.readerAttached = true;
        reader.inventoryAnyTag();
        reader.getPower();
        assertEquals(Arrays.asList(0), powers);

        assertTrue(reader.initReader(ctx));
        // The listener heard the failed init and then the successful one, in that order.
        assertEquals(Arrays.asList(false, true), inits);
        reader.inventoryAnyTag();
        waitFor(() -> epcs(events.any).containsAll(Arrays.asList(A, B)));
        reader.stopReading();
        assertFalse(reader.isInventory());

        reader.inventoryTag();
        waitFor(() -> epcs(events.single).containsAll(Arrays.asList(A, B)));
        reader.stopReading();
        events.clear();
        Thread.sleep(200);
        // After stopping and clearing, 200 ms without events shows that polling ended.
        assertTrue(events.single.isEmpty() && events.any.isEmpty());
    }

    @Test
    public void unitReaderEndsThePollingThreadAndANewInitReadsAgain() throws Exception {
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> !events.any.isEmpty());
        // inventoryThread is private, so reflection fetches the poller to check that unitReader
        // lets it end within five seconds.
        Field field = KLW_UH55XL1.class.getDeclaredField("inventoryThread");
        field.setAccessible(true);
        Thread poller = (Thread) field.get(reader);
        reader.unitReader();
        poller.join(5000);
        assertFalse(poller.isAlive());

        events.clear();
        // A second init after unitReader must start a new poller that reads again.
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> !events.any.isEmpty());
    }

    @Test
    public void chosenAntennasOnly() throws InterruptedException {
        reader.initReader(ctx);
        // Limiting the inventory to antenna 3 leaves only B in the results.
        reader.setInventoryAnts(new int[]{3});
        reader.inventoryAnyTag();
        waitFor(() -> epcs(events.any).contains(B));
        reader.stopReading();
        assertEquals(Arrays.asList(B), epcs(events.any));
    }

    @Test
    public void powerIsSetOnEveryAntennaAndReadBack() {
        reader.initReader(ctx);
        assertTrue(reader.setPower(25));
        reader.getPower();
        assertEquals(Arrays.asList(25), powers);
        Hashtable<Integer, Integer> table = reader.getPowerTable();
        // The power table holds one entry per antenna, eight here, and each is set to 25.
        assertEquals(8, table.size());
        assertTrue(table.values().stream().allMatch(p -> p == 25));
        // 34 is refused and the stored power stays 25, so the second getPower reports 25 again.
        assertFalse(reader.setPower(34));
        reader.getPower();
        assertEquals(Arrays.asList(25, 25), powers);
        assertTrue(reader.setInventoryModel(0));
    }

    private static List<String> epcs(List<EpcInfo> infos) {
        // Lists distinct EPCs in first-seen order, so repeated reads of one tag count once.
        return infos.stream().map(EpcInfo::getEpc).distinct().collect(Collectors.toList());
    }
}
