/*
 * Robolectric tests that drive KLW_UH55EC2 against the simulated RfField, which holds tags A and B
 * with their TIDs, and check the callbacks it fires. The listeners put single-tag events, batch
 * events and reported powers into three lists, which the tests then poll. The reader's results
 * reach the test only through the main looper, so await keeps idling that looper while it polls a
 * condition. awaitPosted counts queued messages for modes that raise no event. init runs
 * initReader on a helper thread so the test thread stays free to idle the looper. setUp attaches
 * the reader and fills the field; tearDown releases the driver and reattaches the reader.
 */
package com.calvovan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.model.EpcInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class KLW_UH55EC2Test {
    /**
     * EPCs of the two field tags; setUp adds A before B, and the tests expect reports in that
     * order.
     */
    private static final String A = "E2000017221101441890AB12", B = "E28011606000020D6A2C3F11";
    private static final String TID_A = "E2801160200012345678ABCD", TID_B = "E280116020009999AAAA0001";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let the polling loops iterate while callbacks add to them, without a
     * ConcurrentModificationException.
     */
    private final List<EpcInfo> single = new CopyOnWriteArrayList<>();
    private final List<EpcInfo> any = new CopyOnWriteArrayList<>();
    private final List<Integer> powers = new CopyOnWriteArrayList<>();
    private KLW_UH55EC2 reader;

    @Before
    public void setUp() {
        // The tests that detach the reader rely on tearDown to set this back, so the next setUp
        // starts attached.
        RfField.readerAttached = true;
        // Each entry is "EPC/TID", so both tags answer with a TID when one is asked for.
        RfField.set(A + "/" + TID_A, B + "/" + TID_B);
        reader = newReader();
    }

    @After
    public void tearDown() {
        // Releasing the driver after each test stops its reading thread, so no thread outlives the
        // test and posts into the next one.
        reader.unitReader();
        RfField.readerAttached = true;
    }

    private KLW_UH55EC2 newReader() {
        KLW_UH55EC2 r = new KLW_UH55EC2();
        // getPower reports through this listener, so the tests read the power as the last entry of
        // powers.
        r.setOnGotPowerListener(powers::add);
        r.setOnEventListener(new Device.OnEventListener() {
            public void onTagReadedEvent(EpcInfo tagInfo) {
                single.add(tagInfo);
            }

            public void onAnyTagReadedEvent(List<EpcInfo> data) {
                any.addAll(data);
            }

            public void onTagQrCodeEvent(EpcInfo tagInfo) {
            }

            public void onAnyQrCodeEvent(List<EpcInfo> data) {
            }
        });
        return r;
    }

    /**
     * Polls for up to 5 seconds. Each pass first idles the main looper, so posted init results and
     * tag events are delivered on the test thread before the condition is checked. The 5 ms sleep
     * gives the background threads time to post. On timeout the test fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /** waits until the reading thread has posted n tags, then lets the handler take them */
    private static void awaitPosted(int n) throws InterruptedException {
        // The paused queue lets the test count pending messages without running them.
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        long end = System.currentTimeMillis() + 5000;
        // Find and LED modes fire no listener, so the number of queued messages is the only sign
        // that the reading thread has produced something.
        while (queue.internalGetSize() < n) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** initReader waits for its init task, whose result is posted to the main looper: call it off the main thread */
    private boolean init(KLW_UH55EC2 r) throws InterruptedException {
        // Collects every init callback, so the assertion below can prove exactly one result was
        // delivered.
        List<Boolean> results = new CopyOnWriteArrayList<>();
        r.setInitListener(results::add);
        // While this helper thread blocks inside initReader, await on the test thread idles the
        // looper that delivers the result.
        Thread caller = new Thread(() -> r.initReader(ctx));
        caller.start();
        await(() -> !results.isEmpty());
        // The bounded join keeps a hung init from stalling the suite.
        caller.join(5000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Builds "EPC" or "EPC/TID" per tag, separated by spaces. For example, A without a TID and B
     * with TID_B gives "A B/TID_B" once the trailing space is trimmed.
     */
    private static String epcs(List<EpcInfo> infos) {
        StringBuilder sb = new StringBuilder();
        for (EpcInfo info : infos) {
            sb.append(info.getEpc()).append(info.getTid() == null ? "" : "/" + info.getTid()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void readsTheFieldAndAgainAfterStop() throws InterruptedException {
        assertTrue(init(reader));
        reader.inventoryAnyTag();
        await(() -> any.size() == 2);
        assertEquals(A + " " + B, epcs(any));
        // The first batch entry is A, carrying the signal level -50 and antenna 1 as the field
        // reports them.
        assertEquals(-50, any.get(0).getRrsi());
        assertEquals(1, any.get(0).getAntId());
        reader.stopReading();
        assertFalse(reader.isInventory());
        // the reader lies idle a while (its reading thread keeps looping) before the next run
        Thread.sleep(1000);

        reader.inventoryTag();
        await(() -> single.size() == 2);
        assertEquals(A + " " + B, epcs(single));
        // Single-tag mode reports through onTagReadedEvent only, so the batch list keeps its two
        // earlier entries.
        assertEquals(2, any.size());

        reader.unitReader();
        // Waits until no InventoryThread is alive, which shows unitReader ended the reading thread
        // before the driver is initialised again.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof KLW_UH55EC2.InventoryThread));

        // the same driver reads again after a new init
        assertTrue(init(reader));
        // Cleared so the wait below counts only the events of the new run.
        any.clear();
        reader.inventoryAnyTag();
        await(() -> any.size() == 2);
    }

    @Test
    public void initOnTheMainThreadDoesNotWaitForItsResult() throws InterruptedException {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        reader.setInitListener(results::add);
        long start = System.currentTimeMillis();
        // Called on the main thread, initReader must return promptly; its result arrives only once
        // await idles the looper.
        reader.initReader(ctx);
        assertTrue(System.currentTimeMillis() - start < 5000);
        await(() -> !results.isEmpty());
        assertEquals("[true]", results.toString());
    }

    @Test
    public void initFailureReachesTheListener() throws InterruptedException {
        // With no reader attached init fails, and every later call returns its failure value:
        // false, -1, or 1 from writeEPC in place of the 0 it returns on success.
        RfField.readerAttached = false;
        assertFalse(init(reader));
        assertFalse(reader.setPower(20));
        assertEquals(-1, reader.getSession());
        assertEquals(1, reader.writeEPC(B));
    }

    @Test
    public void filteredModesReportWhatTheyAskFor() throws InterruptedException {
        assertTrue(init(reader));
        // B is the field's last tag: a tag let through wrongly would come before it
        reader.inventoryByEpc(B, true);
        // One event proves the EPC filter held back A.
        await(() -> any.size() == 1);
        assertEquals(B, epcs(any));
        reader.stopReading();

        any.clear();
        // An empty TID filter reads every tag and reports each with its TID.
        reader.inventoryByTid("");
        await(() -> any.size() == 2);
        assertEquals(A + "/" + TID_A + " " + B + "/" + TID_B, epcs(any));
        reader.stopReading();

        any.clear();
        // The TD mode filtered on B reports B alone, without a TID.
        reader.inventoryByTd(B);
        await(() -> any.size() == 1);
        assertEquals(B, epcs(any));
        reader.stopReading();

        // stop cleared the filter and the TID mode
        any.clear();
        reader.inventoryAnyTag();
        await(() -> any.size() == 2);
        assertEquals(A + " " + B, epcs(any));
        // None of these modes uses the single-tag callback.
        assertTrue(single.isEmpty());
    }

    @Test
    public void findAndLedModesPassNoTagOn() throws InterruptedException {
        assertTrue(init(reader));
        reader.inventoryByFindEpc(A);
        // No event fires in find mode, so the test waits for the posted message instead.
        awaitPosted(1);
        reader.stopReading();
        // LED mode lights the filtered tag only
        reader.inventoryByLightLed(B);
        awaitPosted(1);
        reader.stopReading();
        // lit counts the times a tag's LED was lit: B's is positive, A's stays zero.
        assertTrue(RfField.find(B).lit > 0);
        assertEquals(0, RfField.find(A).lit);
        assertTrue(any.isEmpty());
        assertTrue(single.isEmpty());
    }

    @Test
    public void readsAndWritesTagData() throws InterruptedException {
        assertTrue(init(reader));
        assertTrue(reader.readFilterEpcData(B));
        // An EPC that differs from A only in its last digit matches no tag, so the filtered read
        // fails.
        assertFalse(reader.readFilterEpcData("E2000017221101441890AB13"));

        // A is the first tag to answer; the new EPC has A's length
        String renamed = "300833B2DDD9014000000001";
        assertEquals(0, reader.writeEPC(renamed));
        // After the write the field holds the new EPC and no longer holds A.
        assertNotNull(RfField.find(renamed));
        assertNull(RfField.find(A));
        // PC and EPC together: a 4-word EPC
        assertEquals(0, reader.writeEpcAndPC("2000" + "1111222233334444"));
        // The renamed tag stays at index 0 of the field, now with the 4-word EPC.
        assertEquals("1111222233334444", RfField.tags().get(0).epcHex());
    }

    @Test
    public void powerSessionAndFrequency() throws InterruptedException {
        assertTrue(init(reader));
        assertTrue(reader.setPower(20));
        reader.getPower();
        assertEquals(Integer.valueOf(20), powers.get(powers.size() - 1));
        // 20 is accepted and 31 refused; a refused call returns false.
        assertFalse(reader.setPower(31));

        assertTrue(reader.setSession(2));
        assertEquals(2, reader.getSession());
        // Each accepted setting is also saved under the driver's key, where a later init can find
        // it.
        assertEquals(2, DeviceSetting.getSession(ctx, "KLWUH55EC2_SESSION", 0));
        assertFalse(reader.setSession(4));
        assertTrue(reader.setWorkFre(5));
        assertEquals(5, reader.getWorkFre());
        assertEquals(5, DeviceSetting.getWorkFre(ctx, "KLWUH55EC2_WORK_FRE", 0));

        // a new driver applies the saved settings once its init succeeds
        reader.unitReader();
        // The stored values are changed after the old driver is released, so the new driver can
        // only learn 3 and 7 from storage.
        DeviceSetting.setSession(ctx, "KLWUH55EC2_SESSION", 3);
        DeviceSetting.setWorkFre(ctx, "KLWUH55EC2_WORK_FRE", 7);
        reader = newReader();
        // The flag is turned on before init, and init then applies the saved session and band.
        reader.setSupportSetSessionQFre(true);
        assertTrue(init(reader));
        assertEquals(3, reader.getSession());
        assertEquals(7, reader.getWorkFre());
        reader.getPower();
        // The new driver still reports the power of 20 set before the release.
        assertEquals(Integer.valueOf(20), powers.get(powers.size() - 1));
    }
}
