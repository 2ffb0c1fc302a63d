/*
 * Tests the BeepUtil singleton against Robolectric's shadow SoundPool. A beep plays only after the
 * tone has loaded. RSSI values map to volumes through a table that initRRSIVolume builds.
 * speakSyncByRSSI plays at that volume, and an interleaved stopSpeakSync leaves no uncaught
 * errors. Each test first resets the singleton's load flag and volume table, since that state
 * would otherwise carry over between tests.
 */
package com.calvovan.readerapi.base;

import static com.calvovan.reader.KLW_UH55EX1Test.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calvovan.commonscanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BeepUtilTest {
    private static final int TONE = R.raw.calvovan_tag_inventoried;
    private ShadowSoundPool pool;

    /** BeepUtil is a process-wide singleton: start each test unloaded and with an empty table. */
    @Before
    public void freshSingleton() throws Exception {
        // Clearing initComplete makes initSound run its setup again for this test.
        BeepUtil.INS.initComplete = false;
        clearTable();
        BeepUtil.INS.initSound(RuntimeEnvironment.getApplication());
        // The shadow of the pool that initSound created records loads and playbacks for the
        // assertions.
        pool = shadowOf(BeepUtil.INS.soundPool);
    }

    private static void clearTable() throws Exception {
        // The volume table is private, so reflection empties it and each initRRSIVolume call
        // starts from an empty table.
        Field list = BeepUtil.class.getDeclaredField("list");
        list.setAccessible(true);
        ((List<?>) list.get(BeepUtil.INS)).clear();
    }

    private static void assertVolume(float expected, int rssi) {
        // Each lookup must yield exactly one volume value.
        List<Float> volume = BeepUtil.INS.getVolumeByRSSI(rssi);
        assertEquals("rssi " + rssi, 1, volume.size());
        assertEquals("rssi " + rssi, expected, volume.get(0), 1e-4f);
    }

    @Test
    public void beepsTheProjectToneOnceItHasLoaded() {
        BeepUtil.INS.speak();
        // Until the pool reports the tone as loaded, speak plays nothing.
        assertFalse(pool.wasResourcePlayed(TONE));

        pool.notifyResourceLoaded(TONE, true);
        BeepUtil.INS.speak();
        assertEquals(1, pool.getResourcePlaybacks(TONE).size());
        // speak plays at full volume, 1.
        assertEquals(1f, pool.getResourcePlaybacks(TONE).get(0).leftVolume, 0f);
    }

    @Test
    public void rssiMapsToAVolumeStepClampedToTheTable() throws Exception {
        // 47..68 in steps of 0.05 from 0.01: the weakest signal (68) quietest, capped at 1
        BeepUtil.INS.initRRSIVolume(47, 68);
        // Worked values: 68 is the first step at 0.01 and 67 is one step up at 0.06; 50 is 18
        // steps up, 0.01 + 18 × 0.05 = 0.91; 47 would be 1.06 but is capped at 1; 90 and 20 lie
        // outside the range and take the nearest end.
        assertVolume(0.01f, 68);
        assertVolume(0.06f, 67);
        assertVolume(0.91f, 50);
        assertVolume(1f, 47);
        assertVolume(0.01f, 90);
        assertVolume(1f, 20);

        // bounds given high first: the table counts up from max, 0.03 a level
        clearTable();
        BeepUtil.INS.initRRSIVolume(100, 70);
        // Here 70 is the first step at 0.01 and 100 is 30 steps up, 0.01 + 30 × 0.03 = 0.91; 50
        // and 120 take the nearest end.
        assertVolume(0.01f, 70);
        assertVolume(0.91f, 100);
        assertVolume(0.01f, 50);
        assertVolume(0.91f, 120);
    }

    @Test
    public void speakSyncByRssiPlaysAtTheTableVolume() throws Exception {
        BeepUtil.INS.initRRSIVolume(47, 68);
        pool.notifyResourceLoaded(TONE, true);

        // RSSI -50 plays at 0.91, the volume the table gives 50; the beep plays on another thread,
        // so the loop polls for up to five seconds.
        BeepUtil.INS.speakSyncByRSSI(-50, 0);
        for (int i = 0; i < 500 && played(() -> pool.getResourcePlaybacks(TONE).isEmpty()); i++) {
            Thread.sleep(10);
        }
        assertTrue(played(() -> pool.wasResourcePlayed(TONE)));
        assertEquals(0.91f, played(() -> pool.getResourcePlaybacks(TONE).get(0).leftVolume), 1e-4f);

        // a stop that comes before pending beep threads run: they end without an error
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler collects anything thrown on the beep threads, which the test thread
        // would otherwise never see.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            for (int i = 0; i < 50; i++) {
                BeepUtil.INS.speakSyncByRSSI(-50, 0);
                BeepUtil.INS.stopSpeakSync();
            }
            // The 300 ms sleep lets the pending threads run before the original handler is
            // restored.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), uncaught);
    }
}
