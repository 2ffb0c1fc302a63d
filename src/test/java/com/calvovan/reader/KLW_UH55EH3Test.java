/*
 * Robolectric tests of KLW_UH55EH3 against the simulated field, covering init with its restored
 * settings, the inventory modes, TD and TID data, find and LED beeps, tag reads and writes, and
 * the reader settings. setUp attaches the reader, puts A and B with their TIDs in the field and
 * writes two bytes into A's reserved bank to serve as A's TD data. It then builds a driver whose
 * init results and reported powers go into lists and whose tag events go into a shared Events
 * collector. Waiting and EPC helpers come from the KLW_UH55EY1 and KLW_UH55EX1 tests, and tearDown
 * releases the driver.
 */
package com.calvovan.reader;

import static com.calvovan.reader.KLW_UH55EX1Test.epcs;
import static com.calvovan.reader.KLW_UH55EX1Test.played;
import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import com.calvovan.commonscanner.R;
import com.calvovan.readerapi.base.BeepUtil;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.model.EpcInfo;
import com.calvovan.readerapi.model.TDModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class KLW_UH55EH3Test {
    static final String A = "E2000017221101441890AB12", B = "E28011606000020D6A2C3F11";
    static final String TID_A = "E2801160200074CF085A0A11", TID_B = "E2801160200074CF085A0B22";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Boolean> inits = new ArrayList<>();
    private final List<Integer> powers = new ArrayList<>();
    private final KLW_UH55EY1Test.Events events = new KLW_UH55EY1Test.Events();
    private KLW_UH55EH3 reader;

    @Before
    public void setUp() {
        RfField.readerAttached = true;
        RfField.set(A + "/" + TID_A, B + "/" + TID_B);
        // A's TD word becomes 0x12 0x34 and B's stays zero; the TD reads and the TD inventory
        // below compare against these two values.
        RfField.find(A).write(RfField.RESERVED, 127, new byte[]{0x12, 0x34});
        reader = newReader();
    }

    @After
    public void tearDown() {
        reader.unitReader();
    }

    private KLW_UH55EH3 newReader() {
        KLW_UH55EH3 r = new KLW_UH55EH3();
        r.setInitListener(inits::add);
        r.setOnEventListener(events);
        r.setOnGotPowerListener(powers::add);
        return r;
    }

    @Test
    public void initReportsItsResultAndRestoresTheSavedSettings() {
        RfField.readerAttached = false;
        // A second driver built while no reader is attached; its init must report false to the
        // shared list.
        KLW_UH55EH3 absent = newReader();
        absent.initReader(ctx);
        RfField.readerAttached = true;
        assertEquals(Arrays.asList(false), inits);

        // Stored before init so that init, with session, Q and band support switched on below, has
        // values to restore.
        DeviceSetting.setQvalue(ctx, "KLW_UH55EH3_QVALUE", 7);
        DeviceSetting.setSession(ctx, "KLW_UH55EH3_SESSION", 2);
        DeviceSetting.setWorkFre(ctx, "KLW_UH55EH3_WORK_FRE", 2);
        reader.setSupportSetSessionQFre(true);
        reader.initReader(ctx);
        assertEquals(Arrays.asList(false, true), inits);
        // With no power stored, init saves 33.
        assertEquals(33, DeviceSetting.getPower(ctx, "KLW_UH55EH3_POWER", 0));
        assertEquals(7, reader.getQvalue());
        assertEquals(2, reader.getSession());
        assertEquals(2, reader.getWorkFre());
    }

    @Test
    public void initReportsARefusedStoredPower() {
        // A stored power of 34 is refused by the module, so init reports false.
        DeviceSetting.setPower(ctx, "KLW_UH55EH3_POWER", 34);
        reader.initReader(ctx);
        assertEquals(Arrays.asList(false), inits);
    }

    @Test
    public void inventoryRunsAgainAfterCloseAndInit() throws InterruptedException {
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> epcs(events.any).contains(A));
        reader.unitReader();
        // Waits for the old inventory thread to end before the driver is initialised again.
        reader.inventoryThread.join(5000);
        events.clear();
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> epcs(events.any).contains(A));
    }

    @Test
    public void inventoryOfAllTagsFilteredAndStopped() throws InterruptedException {
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> epcs(events.any).containsAll(Arrays.asList(A, B)));
        // A's event carries antenna 1 and the signal level stored for A in the field.
        EpcInfo a = events.any.stream().filter(e -> A.equals(e.getEpc())).findFirst().get();
        assertEquals(1, a.getAntId());
        assertEquals(RfField.find(A).rssi, a.getRrsi());

        reader.stopReading();
        assertFalse(reader.isInventory());
        events.clear();
        reader.inventoryTag();
        // Single-tag events may repeat, so the check compares the set of EPCs.
        waitFor(() -> events.single.stream().map(EpcInfo::getEpc).collect(Collectors.toSet()).containsAll(Arrays.asList(A, B)));

        reader.stopReading();
        events.clear();
        reader.inventoryByEpc(B, true);
        waitFor(() -> epcs(events.any).contains(B));
        reader.stopReading();
        // Reading repeats while it runs, so duplicates are removed before checking that B was the
        // only tag reported.
        assertEquals(Arrays.asList(B), epcs(events.any).stream().distinct().collect(Collectors.toList()));
        events.clear();
        // No event within 200 ms of the stop shows the reading really ended.
        Thread.sleep(200);
        assertTrue(events.any.isEmpty());
    }

    @Test
    public void tidAndTdComeFromEmbeddedData() throws InterruptedException {
        reader.initReader(ctx);
        reader.inventoryByTd(A);
        // Waits for an event carrying A's TD word 1234; only A may be reported under the filter.
        waitFor(() -> events.any.stream().anyMatch(e -> "1234".equals(e.getTd())));
        reader.stopReading();
        assertEquals(Arrays.asList(A), epcs(events.any).stream().distinct().collect(Collectors.toList()));

        // An empty TID filter reads every tag, each with its own TID.
        reader.inventoryByTid("");
        waitFor(() -> events.any.stream().anyMatch(e -> A.equals(e.getEpc()) && TID_A.equals(e.getTid()))
                && events.any.stream().anyMatch(e -> B.equals(e.getEpc()) && TID_B.equals(e.getTid())));
        reader.stopReading();
    }

    @Test
    public void findAndLedModesOnlyBeep() throws Exception {
        BeepUtil.INS.initSound(ctx);
        // BeepUtil keeps its SoundPool in a private field; reflection reaches it so its
        // Robolectric shadow can record playbacks.
        Field pool = BeepUtil.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(BeepUtil.INS));
        // Marking the sound as loaded and idling the looper delivers the load callback, after
        // which plays are recorded.
        sounds.notifyResourceLoaded(R.raw.calvovan_tag_inventoried, true);
        ShadowLooper.idleMainLooper();

        reader.initReader(ctx);
        reader.inventoryByFindEpc(A);
        waitFor(() -> played(() -> sounds.wasResourcePlayed(R.raw.calvovan_tag_inventoried)));
        reader.stopReading();
        sounds.clearPlayed();
        reader.inventoryByLightLed(B);
        // a beep of find mode may still come after clearPlayed
        waitFor(() -> RfField.find(B).lit > 0 && played(() -> sounds.wasResourcePlayed(R.raw.calvovan_tag_inventoried)));
        reader.stopReading();
        assertTrue(RfField.find(B).lit > 0);
        assertEquals(0, RfField.find(A).lit);
        // Neither mode fires a tag event; they only beep or light LEDs.
        assertTrue(events.any.isEmpty() && events.single.isEmpty());
    }

    @Test
    public void readsTdAndEpcAndWritesTheEpc() throws InterruptedException {
        reader.initReader(ctx);
        // readTd reports the TD bytes as space-separated hex.
        assertEquals("12 34", reader.readTd(A));
        assertTrue(reader.readData());
        assertTrue(reader.readFilterData(B));
        assertFalse(reader.readFilterData("E2000017221101441890FFFF"));
        assertTrue(reader.readFilterEpcData(B));
        assertFalse(reader.readFilterEpcData("E2000017221101441890FFFF"));

        List<TDModel> tds = reader.readTDList(Arrays.asList(A, B, "E2000017221101441890FFFF"));
        // One result per requested EPC, in order: 0 for A, whose TD word is 1234, 1 for B, whose
        // word is zero, and -1 for an EPC no tag answers to.
        assertEquals(Arrays.asList(0, 1, -1), tds.stream().map(TDModel::getResult).collect(Collectors.toList()));

        // a TD inventory folds three TD reads of each tag: A's word is 1234, B's 0000
        List<TDModel> inventoried = new CopyOnWriteArrayList<>();
        // The TD inventory reports through its own listener; the wait ends when both tags' models
        // have arrived.
        reader.setOnEventEmbededDataListener(inventoried::addAll);
        reader.readTDInventory();
        waitFor(() -> inventoried.size() == 2);
        reader.stopReading();
        assertEquals("{" + A + "=0, " + B + "=1}", new TreeMap<>(inventoried.stream()
                .collect(Collectors.toMap(TDModel::getEpc, TDModel::getResult))).toString());

        // Leaves A alone in the field, so the writes below act on it.
        RfField.set(A);
        assertEquals(0, reader.writeEPC("112233445566778899AABBCC"));
        assertEquals("112233445566778899AABBCC", RfField.tags().get(0).epcHex());
        // 28 hex digits after the PC make 14 bytes, that is a 7-word EPC.
        assertEquals(0, reader.writeEpcAndPC("3800" + "0102030405060708090A0B0C0D0E"));
        assertEquals("0102030405060708090A0B0C0D0E", RfField.tags().get(0).epcHex());
    }

    @Test
    public void powerQSessionAndFrequencyAreSetAndSaved() {
        reader.initReader(ctx);
        assertTrue(reader.setPower(20));
        assertEquals(20, DeviceSetting.getPower(ctx, "KLW_UH55EH3_POWER", 0));
        reader.getPower();
        assertEquals(Arrays.asList(20), powers);
        // refused by the module, yet kept as the code says
        assertFalse(reader.setPower(34));
        assertEquals(34, DeviceSetting.getPower(ctx, "KLW_UH55EH3_POWER", 0));

        // Q 5 is accepted and 16 refused; the refused call changes neither the driver's value nor
        // the stored one.
        assertTrue(reader.setQvaule(5));
        assertFalse(reader.setQvaule(16));
        assertEquals(5, reader.getQvalue());
        assertEquals(5, DeviceSetting.getQvalue(ctx, "KLW_UH55EH3_QVALUE", 0));
        assertTrue(reader.setSession(3));
        assertEquals(3, reader.getSession());
        assertEquals(3, DeviceSetting.getSession(ctx, "KLW_UH55EH3_SESSION", 0));
        // Bands 0 and 1 are both accepted, and each becomes the current band.
        assertTrue(reader.setWorkFre(0));
        assertEquals(0, reader.getWorkFre());
        assertTrue(reader.setWorkFre(1));
        assertEquals(1, reader.getWorkFre());
        assertEquals(1, DeviceSetting.getWorkFre(ctx, "KLW_UH55EH3_WORK_FRE", 0));
        // an inventory keeps the chosen band
        assertTrue(reader.setWorkFre(2));
        reader.inventoryAnyTag();
        reader.stopReading();
        assertEquals(2, reader.getWorkFre());
    }
}
