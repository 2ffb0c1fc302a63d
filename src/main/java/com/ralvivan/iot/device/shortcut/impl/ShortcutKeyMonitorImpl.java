/*
 * Monitors one ShortcutKey: reset stores the application context, listener and handler,
 * startMonitor registers a receiver for the shortcut broadcast on that handler's thread, and
 * stopMonitor unregisters it. The receiver keeps only events whose key code matches this key, and
 * passes presses to onKeyDown and releases to onKeyUp with the whole seconds held. The monitoring
 * flag and the listener are guarded by this object's monitor, which the public methods and the
 * receiver share, so reset must come before startMonitor.
 */
package com.ralvivan.iot.device.shortcut.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.ralvivan.iot.support.util.Preconditions;
import com.ralvivan.support.openapi.StKeyManager;
import com.ralvivan.support.openapi.StKeyManager.ShortcutKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches one shortcut key through the broadcast the device sends for every press and release of
 * its shortcut keys; the KeyEvent rides in {@link Intent#EXTRA_KEY_EVENT}.
 */
public final class ShortcutKeyMonitorImpl extends StKeyManager.ShortcutKeyMonitor {

    private static final String TAG = "ShortcutKeyMonitor";

    /**
     * 设备快捷键广播
     */
    static final String ACTION_SHORTCUT_KEY = "com.ralvivan.intent.action.SHORTCUT_KEY";

    private final ShortcutKey shortcutKey;
    private Context context;
    private ShortcutKeyListener listener;
    private Handler handler;
    private boolean monitoring = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            @SuppressWarnings("deprecation")
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A null key code drops every broadcast, as does a missing event or an event for
            // another key.
            Integer keycode = shortcutKey.getKeycode();
            if (event == null || keycode == null || event.getKeyCode() != keycode) {
                return;
            }
            ShortcutKeyListener lis;
            // The listener is copied under the monitor and called after leaving it, so a slow
            // callback does not hold up reset or stopMonitor on another thread.
            synchronized (ShortcutKeyMonitorImpl.this) {
                // a broadcast already queued when stopMonitor ran is dropped
                if (!monitoring) {
                    return;
                }
                lis = listener;
            }
            // 按下至今的秒数
            int longfrom = (int) ((event.getEventTime() - event.getDownTime()) / 1000);
            // Actions other than down and up are ignored, and each callback gets a fresh event
            // object.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                lis.onKeyDown(keycode, longfrom, new ShortcutKeyEventImpl());
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                lis.onKeyUp(keycode, longfrom, new ShortcutKeyEventImpl());
            }
        }
    };

    private ShortcutKeyMonitorImpl(ShortcutKey shortcutKey) {
        this.shortcutKey = shortcutKey;
    }

    public static boolean isAvailable(ShortcutKey shortcutKey) {
        return shortcutKey != null && shortcutKey.isExists();
    }

    /**
     * Keeps the order of ShortcutKey.values(), and the array is empty when no key is available.
     */
    public static ShortcutKey[] getAvailableKeys() {
        List<ShortcutKey> keys = new ArrayList<>();
        for (ShortcutKey key : ShortcutKey.values()) {
            if (isAvailable(key)) {
                keys.add(key);
            }
        }
        return keys.toArray(new ShortcutKey[0]);
    }

    /**
     * The new monitor does nothing until reset and then startMonitor are called.
     */
    public static ShortcutKeyMonitorImpl create(ShortcutKey shortcutKey) {
        return new ShortcutKeyMonitorImpl(shortcutKey);
    }

    /**
     * Stops a running monitor first; the new settings take effect at the next startMonitor. A null
     * handler means the looper of the calling thread, or the main looper if it has none.
     */
    @Override
    public synchronized void reset(Context context, ShortcutKeyListener lis, Handler looper) {
        Preconditions.checkArgument(context != null, "context is null");
        Preconditions.checkArgument(lis != null, "listener is null");
        // Stopping first unregisters the receiver from the context it was registered on, before
        // that context is replaced.
        stopMonitor();
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        this.context = (app != null) ? app : context;
        this.listener = lis;
        if (looper != null) {
            this.handler = looper;
        } else {
            Looper current = Looper.myLooper();
            this.handler = new Handler(current != null ? current : Looper.getMainLooper());
        }
    }

    /**
     * False before reset or when the receiver cannot be registered; true if it is already running.
     */
    @Override
    public synchronized boolean startMonitor() {
        if (monitoring) {
            return true;
        }
        if (context == null || listener == null) {
            return false;
        }
        IntentFilter filter = new IntentFilter(ACTION_SHORTCUT_KEY);
        try {
            // the broadcast comes from the system, so the receiver must be exported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The overload that takes receiver flags exists only from API 33.
                context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, null, handler);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "startMonitor " + shortcutKey + " failed", e);
            return false;
        }
        monitoring = true;
        return true;
    }

    @Override
    public synchronized boolean isMonitoring() {
        return monitoring;
    }

    @Override
    public synchronized void stopMonitor() {
        if (!monitoring) {
            return;
        }
        // Cleared before unregistering, so even when unregistering fails the monitor counts as
        // stopped and the next start registers again.
        monitoring = false;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "stopMonitor " + shortcutKey + ": receiver not registered", e);
        }
    }

    public static final class ShortcutKeyEventImpl extends ShortcutKeyEvent {
        private ShortcutKeyEventImpl() {
        }
    }
}
