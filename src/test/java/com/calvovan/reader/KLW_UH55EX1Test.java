/*
 * Robolectric tests of KLW_UH55EX1 against the simulated field. They cover init with the saved
 * power, batch and single-tag inventory, the EPC, TID and TD filter modes, beeping find and LED
 * modes, timed LED flashing, and tag memory read, write, lock and kill. setUp puts A with a TID
 * and B without one in the field and registers listeners that keep init results, batches and
 * single-tag events in lists. The static helpers epcs and played are shared with other driver
 * tests, and tearDown releases the driver.
 */
package com.calvovan.reader;

import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import com.calvovan.commonscanner.R;
import com.calvovan.readerapi.base.BeepUtil;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.model.EpcInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import rf.sim.RfField;

/** KLW_UH55EX1 on the com.seuic.uhf stand-in and the simulated field. */
@RunWith(RobolectricTestRunner.class)
public class KLW_UH55EX1Test {
    static final String A = "E2000017221101441890AB12", B = "E28011606000020D6A2C3F11";
    static final String TID_A = "E2801160200074CF085A0B3C";
    static final byte[] NO_PWD = new byte[4];

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final KLW_UH55EX1 reader = new KLW_UH55EX1();
    private final List<List<EpcInfo>> batches = new CopyOnWriteArrayList<>();
    private final List<EpcInfo> singles = new CopyOnWriteArrayList<>();
    private final List<Boolean> inits = new ArrayList<>();

    @Before
    public void setUp() {
        // B gets no TID of its own, and TID reads of B return zeros.
        RfField.set(A + "/" + TID_A, B);
        reader.setInitListener(inits::add);
        reader.setOnEventListener(new Device.OnEventListener() {
            public void onTagReadedEvent(EpcInfo tag) {
                singles.add(tag);
            }

            public void onAnyTagReadedEvent(List<EpcInfo> data) {
                batches.add(data);
            }

            public void onTagQrCodeEvent(EpcInfo tag) {
            }

            public void onAnyQrCodeEvent(List<EpcInfo> data) {
            }
        });
    }

    @After
    public void tearDown() {
        reader.unitReader();
    }

    @Test
    public void initReportsTheResultAndRestoresTheSavedPower() {
        // Saved before init, so the power of 20 that getPower reports can only have come from
        // storage.
        DeviceSetting.setPower(ctx, "KLW-UH55EX1POWER", 20);
        assertTrue(reader.initReader(ctx));
        int[] got = new int[1];
        reader.setOnGotPowerListener(p -> got[0] = p);
        reader.getPower();
        assertEquals(20, got[0]);

        assertTrue(reader.setPower(25));
        reader.getPower();
        assertEquals(25, got[0]);
        assertEquals(25, DeviceSetting.getPower(ctx, "KLW-UH55EX1POWER", -1));
        assertTrue(reader.setSession(2));

        // no reader module answers: the listener hears of the failure
        KLW_UH55EX1 other = new KLW_UH55EX1();
        other.setInitListener(inits::add);
        // The finally block reattaches the reader even if the assertion fails, so later tests
        // still find it.
        RfField.readerAttached = false;
        try {
            assertFalse(other.initReader(ctx));
        } finally {
            RfField.readerAttached = true;
        }
        // Both drivers report to one list, in call order: true from the first init, false from the
        // second.
        assertEquals(Arrays.asList(true, false), inits);
    }

    @Test
    public void inventoryReportsTheFieldAsBatchesOrSingleTagsUntilStopped() throws InterruptedException {
        reader.initReader(ctx);
        reader.inventoryAnyTag();
        waitFor(() -> !batches.isEmpty());
        assertEquals(Arrays.asList(A, B), epcs(batches.get(0)));
        assertTrue(reader.isInventory());
        reader.stopReading();
        assertFalse(reader.isInventory());
        assertTrue(singles.isEmpty());

        batches.clear();
        reader.inventoryTag();
        // Single-tag mode may report a tag more than once, so the test waits for at least two
        // events and checks the first two.
        waitFor(() -> singles.size() >= 2);
        reader.stopReading();
        assertEquals(Arrays.asList(A, B), epcs(singles.subList(0, 2)));
        assertTrue(batches.isEmpty());
    }

    @Test
    public void filteredModesReadOnlyTheMatchingTagsWithTheirEmbeddedData() throws InterruptedException {
        reader.initReader(ctx);
        // Writes 0x12 0x34 at word 254 of A's reserved bank; the TD checks below read these bytes
        // back.
        assertTrue(reader.writeTagData(RfField.bytes(A), NO_PWD, RfField.RESERVED, 254, 2, new byte[]{0x12, 0x34}));

        // The first 8 hex digits of A match A alone; an EPC-filtered batch carries no TID.
        reader.inventoryByEpc(A.substring(0, 8), true);
        waitFor(() -> !batches.isEmpty());
        reader.stopReading();
        assertEquals(Arrays.asList(A), epcs(batches.get(0)));
        assertNull(batches.get(0).get(0).getTid());

        batches.clear();
        reader.inventoryByTid("");
        waitFor(() -> !batches.isEmpty());
        reader.stopReading();
        assertEquals(TID_A, batches.get(0).get(0).getTid());
        // B's TID reads as 24 zero hex digits because the field gave B no TID.
        assertEquals("000000000000000000000000", batches.get(0).get(1).getTid());

        // TD: the two bytes at 254 of reserved memory, then filtered by the EPC
        batches.clear();
        reader.inventoryByTd("");
        waitFor(() -> !batches.isEmpty());
        reader.stopReading();
        assertEquals("1234", batches.get(0).get(0).getTd());
        assertEquals("0000", batches.get(0).get(1).getTd());
        // TD mode fills the TD only and leaves the TID null.
        assertNull(batches.get(0).get(0).getTid());
        // Unlike the TD of the EH2 and EH3 drivers, this driver returns the hex without spaces.
        assertEquals("1234", reader.readTd(A));

        batches.clear();
        reader.inventoryByTd(B);
        waitFor(() -> !batches.isEmpty());
        reader.stopReading();
        assertEquals(Arrays.asList(B), epcs(batches.get(0)));
    }

    @Test
    public void findAndLedModesOnlyBeep() throws Exception {
        ShadowSoundPool sounds = loadedSound();
        reader.initReader(ctx);

        reader.inventoryByFindEpc(A);
        waitFor(() -> played(() -> !sounds.getResourcePlaybacks(R.raw.calvovan_tag_inventoried).isEmpty()));
        reader.stopReading();
        // one tag matched, at rssi -50: the volume BeepUtil gives that level
        float volume = BeepUtil.INS.getVolumeByRSSI(50).get(0);
        assertEquals(volume, played(() -> sounds.getResourcePlaybacks(R.raw.calvovan_tag_inventoried).get(0).leftVolume), 0f);

        // LED on B only, which answers weaker: its own volume, and only B's LED lights
        RfField.find(B).rssi = -70;
        // The same lookup for level 70 gives the volume the LED-mode beep must use.
        float weaker = BeepUtil.INS.getVolumeByRSSI(70).get(0);
        reader.inventoryByLightLed(B);
        // played retries the read if a beep thread changes the playback list during the stream.
        waitFor(() -> played(() -> sounds.getResourcePlaybacks(R.raw.calvovan_tag_inventoried).stream()
                .anyMatch(p -> p.leftVolume == weaker)));
        reader.stopReading();
        assertTrue(batches.isEmpty());
        assertTrue(singles.isEmpty());
        assertTrue(RfField.find(B).lit > 0);
        assertEquals(0, RfField.find(A).lit);
        // A filtered read of A also lights A's LED, raising its count from 0 to 1.
        assertTrue(reader.readFilterData(A));
        assertEquals(1, RfField.find(A).lit);
    }

    @Test
    public void ledFlashingRunsForItsTimeThenStops() throws InterruptedException {
        reader.initReader(ctx);
        AtomicBoolean stopped = new AtomicBoolean();
        // ledFixedFrequency returns 0 and later runs the callback. The test then waits for the
        // callback and for isInventory to fall, which shows the flashing ends by itself.
        assertEquals(0, reader.ledFixedFrequency(Arrays.asList(A), 100, 0, () -> stopped.set(true)));
        waitFor(stopped::get);
        waitFor(() -> !reader.isInventory());
        assertTrue(RfField.find(A).lit > 0);
        assertEquals(0, RfField.find(B).lit);
        assertTrue(batches.isEmpty());
    }

    @Test
    public void tagMemoryIsReadWrittenLockedAndKilled() {
        // A alone is in the field, so writeEPC targets A.
        RfField.set(A + "/" + TID_A);
        reader.initReader(ctx);

        // the EPC of the tag in front of the reader is replaced; then the PC and EPC together
        assertEquals(0, reader.writeEPC(B));
        // The read gets 4 bytes, 8 hex digits, of the TID by the new EPC, which shows the rename
        // kept the same tag.
        assertEquals(TID_A.substring(0, 8), reader.readTagData(RfField.bytes(B), NO_PWD, RfField.TID, 0, 4));
        assertEquals(0, reader.writeEpcAndPC("3000" + A));
        assertEquals(A, RfField.tags().get(0).epcHex());

        // Writes 4 bytes at offset 2 of user memory. Reading 6 bytes from offset 0 then gives two
        // zero bytes followed by CAFEF00D.
        assertTrue(reader.writeTagData(RfField.bytes(A), NO_PWD, RfField.USER, 2, 4, RfField.bytes("CAFEF00D")));
        assertEquals("0000CAFEF00D", reader.readTagData(RfField.bytes(A), NO_PWD, RfField.USER, 0, 6));

        // an access password closes the tag to a wrong one
        byte[] pwd = RfField.bytes("11223344");
        // These bytes of the reserved bank set the access password. After that, a read with the
        // old password returns null and locking needs the new one.
        assertTrue(reader.writeTagData(RfField.bytes(A), NO_PWD, RfField.RESERVED, 4, 4, pwd));
        assertNull(reader.readTagData(RfField.bytes(A), NO_PWD, RfField.USER, 0, 2));
        assertFalse(reader.lockTag(NO_PWD, RfField.bytes(A), 0x80));
        assertTrue(reader.lockTag(pwd, RfField.bytes(A), 0x80));
        // The successful lock stores the given lock bits, 0x80, on the tag.
        assertEquals(0x80, RfField.find(A).lockBits);

        // kill takes the kill password (zero here), then the tag has left the field
        assertFalse(reader.killTag(pwd, RfField.bytes(A)));
        assertTrue(reader.killTag(NO_PWD, RfField.bytes(A)));
        assertTrue(RfField.tags().isEmpty());
        // With the killed tag gone no tag answers, so writeEPC returns -1.
        assertEquals(-1, reader.writeEPC(B));
    }

    /**
     * Reaches BeepUtil's private SoundPool by reflection and marks the beep sound as loaded, so
     * the shadow records each playback.
     */
    private static ShadowSoundPool loadedSound() throws Exception {
        BeepUtil.INS.initSound(RuntimeEnvironment.getApplication());
        Field field = BeepUtil.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) field.get(BeepUtil.INS));
        sounds.notifyResourceLoaded(R.raw.calvovan_tag_inventoried, true);
        return sounds;
    }

    /**
     * Robolectric records played sounds in a plain list that beep threads still add to, even just
     * after a stop: a read that a beep broke with ConcurrentModificationException is read again.
     */
    public static <T> T played(Supplier<T> read) {
        // Repeats the read until it finishes without the exception; yield gives the beep thread a
        // chance to finish its add first.
        while (true) {
            try {
                return read.get();
            } catch (ConcurrentModificationException e) {
                Thread.yield();
            }
        }
    }

    /**
     * The EPCs in list order, without TIDs, for order-sensitive comparisons.
     */
    static List<String> epcs(List<EpcInfo> tags) {
        return tags.stream().map(EpcInfo::getEpc).collect(Collectors.toList());
    }
}
