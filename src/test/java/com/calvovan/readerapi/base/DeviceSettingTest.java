/*
 * Checks DeviceSetting's stored device names, validation flag and per-key radio values, together
 * with BaseUtil's hex conversions and ValidateUtils' TID check. The getters return built-in
 * defaults, or the default passed in, until a setter stores a value.
 */
package com.calvovan.readerapi.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void namesFallBackToDefaultsUntilSetAndPersist() {
        // These are the defaults returned before any setter has run in this test.
        assertEquals("KLW-UH55EX1", DeviceSetting.getDevice(ctx));
        assertEquals("KLW-UH55EC2-QR", DeviceSetting.getQRDevice(ctx));
        assertFalse(DeviceSetting.getNeedValidateKlwLabel(ctx));

        DeviceSetting.setDevice(ctx, "KLW-UH55EH3");
        DeviceSetting.setQRDevice(ctx, "KLW-UH55EY1-QR");
        DeviceSetting.setNeedValidateKlwLabel(ctx, true);

        // Once stored, the values replace the defaults on later reads.
        assertEquals("KLW-UH55EH3", DeviceSetting.getDevice(ctx));
        assertEquals("KLW-UH55EY1-QR", DeviceSetting.getQRDevice(ctx));
        assertTrue(DeviceSetting.getNeedValidateKlwLabel(ctx));
    }

    @Test
    public void radioSettingsAreKeptPerCallerKey() {
        DeviceSetting.setPower(ctx, "A_POWER", 27);
        DeviceSetting.setQvalue(ctx, "A_Q", 4);
        DeviceSetting.setSession(ctx, "A_SESSION", 2);
        DeviceSetting.setWorkFre(ctx, "A_FRE", 3);

        // The last argument of each getter is the default, used only when the key has no stored
        // value.
        assertEquals(27, DeviceSetting.getPower(ctx, "A_POWER", 30));
        assertEquals(4, DeviceSetting.getQvalue(ctx, "A_Q", 1));
        assertEquals(2, DeviceSetting.getSession(ctx, "A_SESSION", 0));
        assertEquals(3, DeviceSetting.getWorkFre(ctx, "A_FRE", 1));
        // another caller's key keeps its own default
        assertEquals(30, DeviceSetting.getPower(ctx, "B_POWER", 30));
        assertEquals(1, DeviceSetting.getQvalue(ctx, "B_Q", 1));
    }

    @Test
    public void hexRulesOfTheDrivers() {
        // Hex parsing ignores letter case: "0aFB" gives 0x0A and 0xFB.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFB}, BaseUtil.getHexByteArray("0aFB"));
        // Nine digits give four bytes, so an odd last digit is dropped.
        assertEquals(4, BaseUtil.getHexByteArray("000000000").length);
        // ByteArrayToString writes upper-case pairs separated by spaces; bytes2HexString writes
        // them with no separator.
        assertEquals("0A FB", BaseUtil.ByteArrayToString(new byte[]{0x0A, (byte) 0xFB}));
        assertEquals("E201D0", BaseUtil.bytes2HexString(new byte[]{(byte) 0xE2, 0x01, (byte) 0xD0}));
        // The TID check accepts the hex string of these four bytes.
        assertTrue(ValidateUtils.ValidateCalvovanTidSign(BaseUtil.bytes2HexString(new byte[]{(byte) 0xE2, 0x01, (byte) 0xD0, 0x00})));
    }
}
