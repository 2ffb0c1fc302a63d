/*
 * Drives UhfI against the simulated RF field in rf.sim.RfField, which holds two tags, A and B,
 * each with a TID. Each test points ralvivan.root at a temporary folder containing the UHF power
 * pin directory, so init and uninit can be checked by reading xt_uhf_en. The tests cover init,
 * power and parameter settings, normal and fast inventory, reading, writing, locking, renaming and
 * killing tags, and the cases where power, the reader or the tag is missing. The inventory helper
 * starts an inventory, waits until every tag in the field has been reported, and stops it again.
 */
package com.ralvivan.iot.support.openapi.uhf;

import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rf.sim.RfField;

@RunWith(RobolectricTestRunner.class)
public class UhfITest {
    /**
     * Each EPC is 12 bytes, written as 24 hex digits.
     */
    private static final String A = "E2000017221101441890AB12", B = "E28011606000020D6A2C3F11";
    /**
     * Stored with the EPCs as the tags' TID memory. Fast mode later returns the first 4 bytes of
     * B's TID.
     */
    private static final String TID_A = "E2801160200074CF085A0A11", TID_B = "E2801160200074CF085A0B22";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept across the test body. tearDown stops and uninits it after each test, so every test
     * starts from an idle, closed reader.
     */
    private final UhfI uhf = UhfI.getInstance();
    private File powerLine;

    @Before
    public void setUp() {
        System.setProperty("ralvivan.root", tmp.getRoot().getPath());
        // Only the directory is created. The xt_uhf_en file is written by init, and the power
        // helper reads it back.
        File pins = new File(tmp.getRoot(), "sys/devices/soc.0/xt_dev.68");
        assertTrue(pins.mkdirs());
        powerLine = new File(pins, "xt_uhf_en");
        // Reset before every test because noPowerNoReaderAndReaderErrors switches the reader off
        // partway through.
        RfField.readerAttached = true;
        // Each field entry is given as EPC/TID.
        RfField.set(A + "/" + TID_A, B + "/" + TID_B);
    }

    @After
    public void tearDown() {
        uhf.stopInventory();
        uhf.uninit();
        // Restored here as well, in case a test failed while the reader was switched off.
        RfField.readerAttached = true;
        System.clearProperty("ralvivan.root");
    }

    @Test
    public void initInventoryFastModeParametersAndUninit() throws IOException, InterruptedException {
        assertTrue(uhf.init());
        assertTrue(uhf.isInited());
        assertEquals("1", power());
        // open sets full power on antenna 1
        assertEquals(3300, uhf.getAntennaPower().readPower);
        // The 3300 read power reported just after init is also the maximum that getMaxPower
        // reports.
        assertEquals(Integer.valueOf(3300), uhf.getMaxPower());

        UhfI.ST_AntPower power = new UhfI.ST_AntPower();
        power.readPower = 2000;
        power.writePower = 1500;
        assertTrue(uhf.setAntennaPower(power));
        assertEquals(2000, uhf.getAntennaPower().readPower);
        assertEquals(1500, uhf.getAntennaPower().writePower);
        assertTrue(uhf.setSession(UhfI.ST_Session.S2));
        assertEquals(UhfI.ST_Session.S2, uhf.getSession());
        assertTrue(uhf.setQ(-1));
        assertEquals(Integer.valueOf(-1), uhf.getQ());
        assertTrue(uhf.setRegion(UhfI.ST_RegionConf.RG_EU));
        assertEquals(UhfI.ST_RegionConf.RG_EU, uhf.getRegion());

        Map<String, UhfI.ST_TagInfo> seen = inventory();
        assertEquals(2, seen.size());
        assertEquals(RfField.find(A).rssi, seen.get(A).RSSI);
        // The UII's EPC bytes, turned back into hex, must match tag A exactly.
        assertEquals(A, RfField.hex(seen.get(A).getUII().getEpc().getBytes()));

        // fast mode: the reader reads in the background and reports only what was asked for
        UhfI.ST_EmbededData tid = new UhfI.ST_EmbededData();
        tid.bank = UhfI.Bank.TID;
        // 4 bytes is 8 hex digits, which is why B's report is compared with TID_B.substring(0, 8).
        tid.bytecnt = 4;
        assertTrue(uhf.setEmbededData(tid));
        UhfI.ST_ReturnDataFilter what = new UhfI.ST_ReturnDataFilter();
        // Only the embedded data is asked for, so the RSSI in fast-mode reports comes back as 0.
        what.isData = true;
        uhf.enableFastMode(what, UhfI.ST_PauseTimePer.PER_0);
        assertTrue(uhf.isFastMode());
        seen = inventory();
        assertEquals(2, seen.size());
        assertEquals(TID_B.substring(0, 8), RfField.hex(Arrays.copyOf(seen.get(B).EmbededData, seen.get(B).EmbededDatalen)));
        assertEquals(0, seen.get(B).RSSI);
        uhf.disableFastMode();
        assertFalse(uhf.isFastMode());

        uhf.uninit();
        assertFalse(uhf.isInited());
        // uninit drives the power line back to "0".
        assertEquals("0", power());
    }

    @Test
    public void readWriteLockAndKillTag() throws InterruptedException {
        assertTrue(uhf.init());
        UhfI.UII uii = inventory().get(A).getUII();
        byte[] data = {1, 2, 3, 4};
        // Writes 4 bytes, which is two words, starting at user word 1 with no password. The read
        // of 2 words from word 1 returns the same bytes, and the field model holds them at that
        // position.
        assertTrue(uhf.writeTagByUII(UhfI.Bank.User, 1, null, data, uii));
        assertArrayEquals(data, uhf.readTagByUII(UhfI.Bank.User, 1, 2, null, uii));
        assertArrayEquals(data, RfField.find(A).read(RfField.USER, 1, 2));

        // passwords: kill in reserved words 0-1, access in words 2-3
        byte[] kill = {9, 9, 9, 9}, access = {0x11, 0x22, 0x33, 0x44};
        assertTrue(uhf.writeTagByUII(UhfI.Bank.Reserved, 0, null, kill, uii));
        assertTrue(uhf.writeTagByUII(UhfI.Bank.Reserved, 2, null, access, uii));
        // Locks the user bank with the access password stored in reserved words 2 and 3. After
        // this, a write without a password fails and a write with it succeeds.
        assertTrue(uhf.lockTagByUII(UhfI.ST_LockObject.LOCK_OBJECT_BANK3, UhfI.ST_LockType.BANK3_LOCK, access, uii));
        assertFalse(uhf.writeTagByUII(UhfI.Bank.User, 0, null, data, uii));
        assertTrue(uhf.writeTagByUII(UhfI.Bank.User, 0, access, data, uii));
        try {
            // Unlocking with a null access password is refused with IllegalArgumentException
            // instead of a false result.
            uhf.lockTagByUII(UhfI.ST_LockObject.LOCK_OBJECT_BANK3, UhfI.ST_LockType.BANK3_UNLOCK, null, uii);
            fail("a lock needs the access password");
        } catch (IllegalArgumentException expected) {
        }

        // a new EPC (PC word first) goes to the first tag on the antenna
        byte[] epc = RfField.bytes("3000" + "AABBCCDDEEFF001122334455");
        // The 14 bytes are a 2-byte PC word followed by the 12-byte EPC. The write is authorised
        // with the access password set above.
        assertTrue(uhf.writeTagEpc(access, epc));
        assertNotNull(RfField.find("AABBCCDDEEFF001122334455"));
        // Built from the same bytes at offset 0, so the following kill calls address the tag under
        // its new EPC.
        UhfI.UII renamed = UhfI.UII.getNewInstanceByBytes(epc, 0);

        // A kill password other than the one written to reserved words 0 and 1 is refused, and the
        // tag stays in the field.
        assertFalse(uhf.killTagByUII(new byte[4], renamed));
        assertTrue(uhf.killTagByUII(kill, renamed));
        // Only tag B remains, and the inventory's expected count comes from the field, so it waits
        // for just one tag.
        assertEquals(1, RfField.tags().size());
        assertEquals(1, inventory().size());
    }

    @Test
    public void noPowerNoReaderAndReaderErrors() throws IOException, InterruptedException {
        // no power line to drive: the module is not opened
        System.setProperty("ralvivan.root", new File(tmp.getRoot(), "none").getPath());
        assertFalse(uhf.init());
        assertFalse(uhf.isInited());
        // Back to the real root, which does have the power pin directory.
        System.setProperty("ralvivan.root", tmp.getRoot().getPath());
        // powered but the module does not answer: power goes off again
        RfField.readerAttached = false;
        assertFalse(uhf.init());
        assertEquals("0", power());
        RfField.readerAttached = true;

        assertTrue(uhf.init());
        // An EPC that no tag in the field carries, so every access to it must fail.
        UhfI.UII absent = UhfI.UII.getNewInstanceByBytes(RfField.bytes("3000" + "0000000000000000000000FF"), 0);
        assertNull(uhf.readTagByUII(UhfI.Bank.TID, 0, 2, null, absent));
        assertFalse(uhf.writeTagByUII(UhfI.Bank.User, 0, null, new byte[2], absent));
        assertFalse(uhf.killTagByUII(new byte[4], absent));
        // out of range or never set
        UhfI.ST_AntPower tooHigh = new UhfI.ST_AntPower();
        tooHigh.readPower = 4000;
        // 4000 is above the maximum of 3300, so the setting is refused.
        assertFalse(uhf.setAntennaPower(tooHigh));
        // Target and antenna check were never set during this test, so both come back null.
        assertNull(uhf.getTarget());
        assertNull(uhf.getAntennaCheck());

        // after uninit the closed reader answers every call with an error
        uhf.uninit();
        assertFalse(uhf.setSession(UhfI.ST_Session.S1));
        assertNull(uhf.getSession());
        assertNull(uhf.getAntennaPower());
        assertNull(uhf.readTag(UhfI.Bank.TID, 0, 2, null, null));
    }

    /** Runs an inventory until every tag of the field was reported; EPC -> last report. */
    private Map<String, UhfI.ST_TagInfo> inventory() throws InterruptedException {
        // A ConcurrentHashMap, because the reader's callback adds reports while the test thread is
        // polling size.
        final Map<String, UhfI.ST_TagInfo> seen = new ConcurrentHashMap<>();
        assertTrue(uhf.startInventory(new UhfI.OnNewTagInventoried() {
            @Override
            public void onNewUiiReceived(UhfI.ST_TagInfo uii) {
                // Only the first Epclen bytes of EpcId form the key, and a later report of the
                // same tag replaces the earlier one.
                seen.put(RfField.hex(Arrays.copyOf(uii.EpcId, uii.Epclen)), uii);
            }
        }));
        assertTrue(uhf.isInventory());
        // Read from the field on each call, so after a kill the helper waits for the smaller
        // number of tags.
        final int expected = RfField.tags().size();
        waitFor(() -> seen.size() >= expected);
        // Stopped before returning, so the next inventory, or tearDown, starts while the reader is
        // idle.
        uhf.stopInventory();
        assertFalse(uhf.isInventory());
        return seen;
    }

    private String power() throws IOException {
        // Not trimmed: the file content must be exactly "1" or "0".
        return new String(Files.readAllBytes(powerLine.toPath()), StandardCharsets.US_ASCII);
    }

}
