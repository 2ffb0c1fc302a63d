/*
 * Starts an inventory through IndexKt on a fresh Robolectric activity and prints each EPC the
 * callback receives. It stops after one second and prints how many arrived.
 */
package uts.sdk.modules.rfidScan;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

/**
 * The start: the uni-app host's part only, on the field given by -Dtags=EPC,EPC,...
 * mvn -q test -Dtest=RfidScanExample -Dtags=E2000017221101441890AB12,E28011606000020D6A2C3F11
 */
@RunWith(RobolectricTestRunner.class)
public class RfidScanExample {
    @Test
    public void readTags() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        List<String> got = new CopyOnWriteArrayList<>();
        IndexKt.onInventoryAnyTagByJs(new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                System.out.println("EPC " + args[0]);
                // A copy-on-write list, since the callback may run on a thread other than the
                // test's.
                got.add((String) args[0]);
            }
        });
        // The sleep is the whole reading window. Nothing is asserted, so the test passes however
        // many tags arrive.
        Thread.sleep(1000);
        IndexKt.stopReadingByJs();
        System.out.println("stopped: " + got.size() + " tags read");
    }
}
