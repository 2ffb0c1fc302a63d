/*
 * Robolectric tests of AllDevice, which stores a chosen reader name through DeviceSetting and
 * builds the reader class that matches the stored name. One test walks every offered name and
 * checks both the stored value and the class built, another checks that names with no match fall
 * back to one reader class, and a third checks that the label-validation setting reaches each
 * built reader.
 */
package com.calvovan.commonscanner.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvovan.reader.KLWUF04EGO01;
import com.calvovan.reader.KLW_UH45EX1;
import com.calvovan.reader.KLW_UH55EC2;
import com.calvovan.reader.KLW_UH55EH2;
import com.calvovan.reader.KLW_UH55EH3;
import com.calvovan.reader.KLW_UH55EX1;
import com.calvovan.reader.KLW_UH55EY1;
import com.calvovan.reader.KLW_UH55XL1;
import com.calvovan.reader.KLW_UR04PI1;
import com.calvovan.reader.KLW_UT05MS1;
import com.calvovan.reader.KLW_UT05MS2;
import com.calvovan.reader.KLW_UT55KM2;
import com.calvovan.reader.RlkUHK71V164BSPQRDevice;
import com.calvovan.readerapi.base.DeviceSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllDeviceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void theChosenNameIsPersistedAndItsReaderBuilt() {
        // nothing chosen yet: the setting's default, KLW-UH55EX1
        assertEquals(KLW_UH55EX1.class, AllDevice.getDevice(ctx).getClass());

        // Classes are collected in the order getAllDevice lists the names, so the expected list
        // below also fixes that order.
        List<Class<?>> built = new ArrayList<>();
        for (String name : AllDevice.getAllDevice()) {
            AllDevice.setDevice(ctx, name);
            // setDevice must store the exact name before getDevice reads it back.
            assertEquals(name, DeviceSetting.getDevice(ctx));
            built.add(AllDevice.getDevice(ctx).getClass());
        }
        assertEquals(Arrays.asList(KLW_UH55EH2.class, KLW_UH45EX1.class, KLW_UH55EC2.class, KLW_UH55EX1.class,
                KLW_UH55XL1.class, KLW_UH55EH3.class, KLW_UR04PI1.class, KLW_UT05MS2.class, KLW_UH55EY1.class,
                KLW_UT05MS1.class, KLW_UT55KM2.class), built);
        // two more names are built though not offered
        AllDevice.setDevice(ctx, "KLW-UF04EG01");
        assertEquals(KLWUF04EGO01.class, AllDevice.getDevice(ctx).getClass());
        AllDevice.setDevice(ctx, "KLW-UHK71V164BSP_QR");
        assertEquals(RlkUHK71V164BSPQRDevice.class, AllDevice.getDevice(ctx).getClass());
    }

    @Test
    public void unknownNamesGiveTheDefaultReader() {
        // Matching is exact and case-sensitive: a near name and a lower-case spelling both give
        // the fallback class, which is not the class built when nothing is stored.
        AllDevice.setDevice(ctx, "KLW-UH55EX9");
        assertEquals(KLW_UH55EC2.class, AllDevice.getDevice(ctx).getClass());
        AllDevice.setDevice(ctx, "klw-uh55ex1");
        assertEquals(KLW_UH55EC2.class, AllDevice.getDevice(ctx).getClass());
    }

    @Test
    public void theValidateLabelSettingReachesTheBuiltReader() {
        // The flag starts false in a fresh application; each needValidateKlwLabel call is stored
        // and read by the next getDevice.
        assertFalse(AllDevice.getDevice(ctx).isValidateCalvovanLabel());
        AllDevice.needValidateKlwLabel(ctx, true);
        assertTrue(AllDevice.getDevice(ctx).isValidateCalvovanLabel());
        AllDevice.needValidateKlwLabel(ctx, false);
        assertFalse(AllDevice.getDevice(ctx).isValidateCalvovanLabel());
    }
}
