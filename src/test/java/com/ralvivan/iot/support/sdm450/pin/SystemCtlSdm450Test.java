/*
 * Checks SystemCtlSdm450 without Robolectric. Its power control and its comm group are the same
 * object on every call, and every control group is present. listPinsFor gives each kind the pin
 * kinds it needs as an unmodifiable set.
 */
package com.ralvivan.iot.support.sdm450.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.support.sdm450.FunctionType;
import com.ralvivan.iot.support.sdm450.FunctionType.Kind;

import org.junit.Test;

import java.util.EnumSet;
import java.util.Set;

public class SystemCtlSdm450Test {

    @Test
    public void groupsAndPinKindsForAKind() {
        SystemCtlSdm450 ctl = new SystemCtlSdm450();
        assertNotNull(ctl.getPowerCtl());
        // assertSame shows the getter hands back one kept instance rather than building a new one
        // on each call.
        assertSame(ctl.getPowerCtl(), ctl.getPowerCtl());
        FunctionType.Controls controls = ctl.getControls();
        assertSame(controls.comm(), ctl.getControls().comm());
        assertNotNull(controls.input());
        assertNotNull(controls.rf());
        assertNotNull(controls.led());
        assertNotNull(controls.barcode());
        assertNotNull(controls.camera());

        // Barcode needs the Power and Barcode pins, and Rf needs Power and Comm. Camera, checked
        // next, needs none.
        assertEquals(EnumSet.of(Kind.Power, Kind.Barcode), ctl.listPinsFor(Kind.Barcode));
        assertEquals(EnumSet.of(Kind.Power, Kind.Comm), ctl.listPinsFor(Kind.Rf));
        Set<Kind> camera = ctl.listPinsFor(Kind.Camera);
        assertTrue(camera.isEmpty());
        try {
            // Even the empty set must reject changes, so add has to throw
            // UnsupportedOperationException.
            camera.add(Kind.Power);
            throw new AssertionError("the set must not be modifiable");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
