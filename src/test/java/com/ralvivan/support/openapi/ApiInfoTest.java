/*
 * Checks the two ApiInfo classes side by side. Both render their version as the same dotted
 * string, and the iot one also exposes the last numeric part as the reversion. Platform
 * compatibility follows the hardware value Robolectric reports.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Both ApiInfo classes: the same version, compatible only on the SDM450 board. */
@RunWith(RobolectricTestRunner.class)
public class ApiInfoTest {

    @Test
    public void versionAndPlatformCompatibility() {
        assertEquals("1.2.3.106.release", ApiInfo.getVersion().toString());
        assertEquals("1.2.3.106.release", com.ralvivan.iot.support.openapi.ApiInfo.getVersion().toString());
        assertEquals(106, com.ralvivan.iot.support.openapi.ApiInfo.getVersion().getReversion());

        assertFalse(ApiInfo.isPlatformCompatible());
        assertFalse(com.ralvivan.iot.support.openapi.ApiInfo.isPlatformCompatible());

        // ShadowBuild.setHardware changes what Build.HARDWARE returns for the rest of this test,
        // so both checks now see the matching board.
        ShadowBuild.setHardware("SDM450");
        assertTrue(ApiInfo.isPlatformCompatible());
        assertTrue(com.ralvivan.iot.support.openapi.ApiInfo.isPlatformCompatible());
    }
}
