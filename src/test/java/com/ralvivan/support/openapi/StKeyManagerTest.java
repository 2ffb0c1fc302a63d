/*
 * Exercises StKeyManager's shortcut keys by sending the device's key broadcast through the
 * Robolectric application context. After each broadcast it idles the main looper, so the receiver
 * and the listener's handler have run before the next assertion. Key availability depends on the
 * board value set through ShadowBuild: with the default board no key is available and asking for a
 * monitor throws, and with the board the tests set, every ShortcutKey is available. A monitor must
 * get a context, listener and handler through reset before startMonitor succeeds. It then reports
 * only its own key and stops reporting after stopMonitor.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.ralvivan.support.openapi.StKeyManager.ShortcutKey;
import com.ralvivan.support.openapi.StKeyManager.ShortcutKeyMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StKeyManagerTest {
    /** The device's shortcut key broadcast, with the KeyEvent in EXTRA_KEY_EVENT. */
    private static final String ACTION = "com.ralvivan.intent.action.SHORTCUT_KEY";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Sends one KeyEvent built from the given times and action, then runs the main looper, so
     * delivery has finished by the time press returns.
     */
    private void press(int keycode, int action, long downTime, long eventTime) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(downTime, eventTime, action, keycode, 0));
        ctx.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void keysExistOnlyOnTheBoardAndAnAbsentKeyIsRefused() {
        assertEquals(0, ShortcutKeyMonitor.getAvailableShortcutKeys().length);
        assertFalse(ShortcutKeyMonitor.isShortcutKeyAvailable(ShortcutKey.Scan));
        try {
            StKeyManager.getInstanceOfShortcutKeyMonitor(ShortcutKey.Scan);
            fail("a key the device lacks must be refused");
        } catch (IllegalArgumentException expected) {
        }

        ShadowBuild.setBoard("msm8953");
        // assertArrayEquals also checks order, so the available keys come back in declaration
        // order, the same as values().
        assertArrayEquals(ShortcutKey.values(), ShortcutKeyMonitor.getAvailableShortcutKeys());
        assertEquals(Integer.valueOf(KeyEvent.KEYCODE_F1), ShortcutKey.F1.getKeycode());
    }

    @Test
    public void monitorReportsDownAndUpOfItsKeyUntilStopped() {
        ShadowBuild.setBoard("msm8953");
        final int scan = ShortcutKey.Scan.getKeycode();
        final List<String> seen = new ArrayList<>();
        ShortcutKeyMonitor monitor = StKeyManager.getInstanceOfShortcutKeyMonitor(ShortcutKey.Scan);
        assertFalse(monitor.startMonitor()); // not configured yet
        monitor.reset(ctx, new ShortcutKeyMonitor.ShortcutKeyListener() {
            @Override
            public void onKeyDown(int keycode, int longfrom, ShortcutKeyMonitor.ShortcutKeyEvent evt) {
                seen.add("down " + keycode + " " + longfrom);
            }

            @Override
            public void onKeyUp(int keycode, int longfrom, ShortcutKeyMonitor.ShortcutKeyEvent evt) {
                seen.add("up " + keycode + " " + longfrom);
            }
        }, new Handler(Looper.getMainLooper()));
        assertTrue(monitor.startMonitor());
        assertTrue(monitor.isMonitoring());

        // The down press reports longfrom 0. The up press, with eventTime 3500 against downTime
        // 1000, is 2500 ms later and reports 2. The F1 press in between never reaches the
        // listener, because this monitor watches only Scan.
        press(scan, KeyEvent.ACTION_DOWN, 1000, 1000);
        press(ShortcutKey.F1.getKeycode(), KeyEvent.ACTION_DOWN, 1000, 1000); // another key
        press(scan, KeyEvent.ACTION_UP, 1000, 3500);
        assertEquals(Arrays.asList("down " + scan + " 0", "up " + scan + " 2"), seen);

        monitor.stopMonitor();
        assertFalse(monitor.isMonitoring());
        // After stopMonitor a further press adds nothing, so seen keeps its two entries.
        press(scan, KeyEvent.ACTION_DOWN, 5000, 5000);
        assertEquals(2, seen.size());
    }
}
