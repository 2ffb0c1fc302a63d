/*
 * Runs IndexKt's entry points against a simulated tag field and a Robolectric activity, and
 * collects the EPC strings each callback receives. Each setUp installs a fresh activity, sets the
 * field to the two EPCs A and B, and touches the device so the shared device exists. It then
 * reaches into BeepUtil's private soundPool through reflection, so the tag tone can be marked
 * loaded and its playbacks counted from zero. The tests poll with waitFor and count reader rounds
 * through a second listener registered on the same UHFService.
 */
package uts.sdk.modules.rfidScan;

import static com.calvovan.reader.KLW_UH55EY1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;

import com.calvovan.commonscanner.R;
import com.calvovan.readerapi.base.BeepUtil;
import com.seuic.uhf.IReadTagsListener;
import com.seuic.uhf.UHFService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import rf.sim.RfField;

/**
 * The plugin as the uni-app host uses it, on a KLW_UT55KM2 (com.seuic.uhf stand-in). Index.kt's top-level
 * values (sound, reader choice, device, init) run once, when the class is first used in this JVM,
 * so these tests share that one device and leave it initialised and stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    static final String A = "E2000017221101441890AB12", B = "E28011606000020D6A2C3F11";
    /**
     * The raw resource played when tags are read; each test counts playbacks of this resource.
     */
    private static final int TONE = R.raw.calvovan_tag_inventoried;

    /**
     * A copy-on-write list, because the callback may add to it from a thread other than the one
     * running the assertions.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();
    private final UTSCallback callback = new UTSCallback() {
        @Override
        public void invoke(Object... args) {
            got.add((String) args[0]);
        }
    };
    private ShadowSoundPool sounds;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        RfField.set(A, B);
        IndexKt.getDevice();
        Field pool = BeepUtil.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        sounds = shadowOf((SoundPool) pool.get(BeepUtil.INS));
        // Reports the tone as loaded to the pool, then clears any playbacks recorded before this
        // test.
        sounds.notifyResourceLoaded(TONE, true);
        sounds.clearPlayed();
    }

    @Test
    public void untilInitSucceedsOnlyALoadingToastAndNoReading() throws InterruptedException {
        // the reader reports a failed init (no reader module answers)
        RfField.readerAttached = false;
        try {
            IndexKt.getDevice().initReader(IndexKt.getContext());
        } finally {
            RfField.readerAttached = true;
        }
        assertFalse(IndexKt.isInited());
        // Before a successful init this call only posts a toast; idling the main looper lets that
        // toast show, and no reading starts.
        IndexKt.onInventoryAnyTagByJs(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备正在初始中，请稍候", ShadowToast.getTextOfLatestToast());
        assertFalse(IndexKt.isReading());
        assertFalse(IndexKt.getDevice().isInventory());

        // once it reports success, the same call reads
        IndexKt.getDevice().initReader(IndexKt.getContext());
        assertTrue(IndexKt.isInited());
        IndexKt.onInventoryAnyTagByJs(callback);
        // got reaching a size of 2 means both EPCs in the field were delivered.
        waitFor(() -> got.size() == 2);
        IndexKt.stopReadingByJs();
    }

    @Test
    public void eachEpcOncePerRunOneBeepPerBatchWithNewTagsAndAgainAfterStop() throws InterruptedException {
        // rounds are counted after the plugin's reader has had them
        AtomicInteger rounds = new AtomicInteger();
        IReadTagsListener counter = tags -> rounds.incrementAndGet();
        UHFService service = UHFService.getInstance(IndexKt.getContext());
        service.registerReadTags(counter);
        try {
            readTwice(rounds);
        } finally {
            // Unregistering and stopping in finally leaves the shared device stopped for the next
            // test, even when an assertion fails.
            service.unregisterReadTags(counter);
            IndexKt.stopReadingByJs();
        }
    }

    private void readTwice(AtomicInteger rounds) throws InterruptedException {

        IndexKt.onInventoryAnyTagByJs(callback);
        // Three rounds over the same two tags deliver each EPC once and play the tone once.
        waitFor(() -> rounds.get() >= 3);
        assertEquals(Arrays.asList(A, B), got);
        assertEquals(1, sounds.getResourcePlaybacks(TONE).size());

        // Once a third EPC is added, only that EPC is delivered after A and B, and the tone plays
        // a second time.
        RfField.set(A, B, "E2000017221101441890AB13");
        int seen = rounds.get();
        waitFor(() -> rounds.get() >= seen + 3);
        assertEquals(Arrays.asList(A, B, "E2000017221101441890AB13"), got);
        assertEquals(2, sounds.getResourcePlaybacks(TONE).size());

        // After a stop, the next run delivers A and B again, and the tone plays a third time.
        IndexKt.stopReadingByJs();
        assertFalse(IndexKt.getDevice().isInventory());
        got.clear();
        RfField.set(A, B);
        IndexKt.onInventoryAnyTagByJs(callback);
        int next = rounds.get();
        waitFor(() -> rounds.get() >= next + 3);
        IndexKt.stopReadingByJs();
        assertEquals(Arrays.asList(A, B), got);
        assertEquals(3, sounds.getResourcePlaybacks(TONE).size());
    }
}
