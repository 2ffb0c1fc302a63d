/*
 * Lets callers monitor shortcut keys while the implementation stays in ShortcutKeyMonitorImpl. A
 * caller checks a ShortcutKey with isShortcutKeyAvailable or getAvailableShortcutKeys. It then
 * gets a monitor from getInstanceOfShortcutKeyMonitor, configures it with reset, and calls
 * startMonitor and later stopMonitor. ShortcutKey maps each constant to a code from
 * ShortcutKeyCodes, and a null code means the key is absent. The monitor and event base classes
 * reject any instance that is not of the matching Impl type. Outside code therefore only takes
 * part through ShortcutKeyListener, where onKeyDown is required and onKeyUp does nothing by
 * default.
 */
package com.ralvivan.support.openapi;

import android.content.Context;
import android.os.Handler;

import com.ralvivan.iot.device.shortcut.impl.ShortcutKeyMonitorImpl;
import com.ralvivan.iot.device.shortcut.ShortcutKeyCodes;

public final class StKeyManager {

    private StKeyManager() {
    }

    /**
     * The availability check runs before creation, so an unavailable key throws
     * IllegalArgumentException naming the key and no monitor is built.
     */
    public static ShortcutKeyMonitor getInstanceOfShortcutKeyMonitor(ShortcutKey shortcutKey) {
        if (!ShortcutKeyMonitor.isShortcutKeyAvailable(shortcutKey)) {
            throw new IllegalArgumentException(
                    "Current shortcut key (" + shortcutKey + ") is not available");
        } else {
            return ShortcutKeyMonitorImpl.create(shortcutKey);
        }
    }

    public enum ShortcutKey {
        /**
         * 扫描键
         * <p>
         *
         * @see #getKeycode()
         */
        Scan,

        /**
         * 扫描手柄的扫描键
         * <p>
         *
         * @see #getKeycode()
         */
        Scan_Handle,

        /**
         * rfid键
         * <p>
         *
         * @see #getKeycode()
         */
        Rfid,

        /**
         * F1键
         * <p>
         *
         * @see #getKeycode()
         */
        F1,

        /**
         * F2键
         * <p>
         *
         * @see #getKeycode()
         */
        F2;

        /**
         * 获取这个键在底层的键值，一般此值为标准的安卓键值。<p>通过键值进行快捷键的监听避免了不同硬件设备间的差异
         * <p>
         * 若当前设备没有此快捷键，则此方法返回null<p>
         * ps:可以通过{@link ShortcutKeyMonitor#getAvailableShortcutKeys()}来获得当前设备支持的所有快捷键
         */
        public Integer getKeycode() {
            // Each constant reads the same-named entry of ShortcutKeyCodes; for example F2 returns
            // ShortcutKeyCodes.F2.getCode(). The boxed Integer lets a missing key come back as
            // null, which isExists relies on.
            switch (this) {
                case Rfid:
                    return ShortcutKeyCodes.Rfid.getCode();
                case Scan:
                    return ShortcutKeyCodes.Scan.getCode();
                case Scan_Handle:
                    return ShortcutKeyCodes.Scan_Handle.getCode();
                case F1:
                    return ShortcutKeyCodes.F1.getCode();
                case F2:
                    return ShortcutKeyCodes.F2.getCode();
            }
            // Reached only by a constant without a case above; the compiler requires a return or
            // throw after a switch over an enum.
            throw new IllegalStateException();
        }

        /**
         * 检查此键是否存在于当前的设备
         */
        public boolean isExists() {
            // Absence here is decided only by a null keycode, not by
            // ShortcutKeyMonitorImpl.isAvailable.
            return getKeycode() != null;
        }

    }

    /**
     * 实体单元快捷键监视器
     * <p>
     * <p>使用方法：
     * <p>1.通过{@link #isShortcutKeyAvailable(ShortcutKey)就用于测试{@link ShortcutKey}是否可用}，
     * <p>   或{@link #getAvailableShortcutKeys()}通过这个方法可以获得当前设备支持的所有快捷键
     * <p>3.配置{@link ShortcutKeyListener}并调用{@link #reset(Context, ShortcutKeyListener, Handler)}配置Monitor
     * <p>4.调用{@link #startMonitor()}启动监视
     * <p>5.通过{@link #startMonitor()}返回值判断启动情况或通过{@link #isMonitoring()}判断了解启动情况</p>
     * <p>6.监听到响应的{@link ShortcutKey}事件会触发相应事件.<p>
     * <p>7.使用完毕后请调用{@link #stopMonitor()}释放Monitor状态予以保障稳定</p>
     */
    public static abstract class ShortcutKeyMonitor {

        protected ShortcutKeyMonitor() {
            // instanceof admits only ShortcutKeyMonitorImpl and its subclasses; any other subclass
            // fails at construction with IllegalAccessError.
            if (!(this instanceof ShortcutKeyMonitorImpl)) {
                throw new IllegalAccessError();
            }
        }

        /**
         * 测试当前设备是否支持此快捷键
         */
        public static boolean isShortcutKeyAvailable(ShortcutKey shortcutKey) {
            return ShortcutKeyMonitorImpl.isAvailable(shortcutKey);
        }

        /**
         * 获取当前设备支持的所有快捷键
         */
        public static ShortcutKey[] getAvailableShortcutKeys() {
            return ShortcutKeyMonitorImpl.getAvailableKeys();
        }

        /**
         * 配置Monitor的监听时段与事件响应器<p>
         *
         * @param context 不允许为null<p>
         * @param lis     不允许为null<p>
         * @param looper  可为null，表示使用lis所在的looper<p>
         * @see #startMonitor()
         */
        public abstract void reset(Context context, ShortcutKeyListener lis, Handler looper);

        /**
         * 启动Monitor
         */
        public abstract boolean startMonitor();

        /**
         * 当前是否在监控中
         */
        public abstract boolean isMonitoring();

        /**
         * 停止监控
         */
        public abstract void stopMonitor();

        /**
         * 快捷键触发事件的封装
         */
        public static abstract class ShortcutKeyEvent {

            protected ShortcutKeyEvent() {
                // Same guard as the monitor constructor: only
                // ShortcutKeyMonitorImpl.ShortcutKeyEventImpl instances can be built, so every
                // event object comes from the implementation.
                if (!(this instanceof ShortcutKeyMonitorImpl.ShortcutKeyEventImpl)) {
                    throw new IllegalAccessError();
                }
            }
        }

        /**
         * 快捷键监听器
         * <p>
         */
        public static abstract class ShortcutKeyListener {

            /**
             * 每当监听设备上的Shortcut按键发生被按下的事件时被调用<p>
             *
             * @param keycode  事件发生的按键Key值
             * @param longfrom 事件发生前已进行的长按秒数
             * @param evt      事件描述封装实例
             */
            public abstract void onKeyDown(int keycode, int longfrom, ShortcutKeyEvent evt);

            /**
             * 每当监听设备上的Shortcut按键发生被抬起的事件时被调用<p>
             *
             * @param keycode  事件发生的按键Key值
             * @param longfrom 事件发生前已进行的长按秒数
             * @param evt      事件描述封装实例
             */
            public void onKeyUp(int keycode, int longfrom, ShortcutKeyEvent evt) {
            }
        }
    }
}
