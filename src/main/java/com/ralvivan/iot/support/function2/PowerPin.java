/*
 * Drives each power line's sysfs GPIO node under /sys/class/xt_gpio/, built once per constant.
 * enable and disable set the output to true or false and log the node path first when logging is
 * on.
 */
package com.ralvivan.iot.support.function2;

import com.ralvivan.iot.support.device.Gpio;
import com.ralvivan.iot.support.util.Log2;

/**
 * The power lines of the functions, each one sysfs node of the board.
 */
enum PowerPin {
    ldo_fb_en;

    private static final String TAG = "PowerPin";
    private static final String BASE_PATH = "/sys/class/xt_gpio/";

    private final Gpio.Line.Sysfs line = Gpio.Line.Sysfs.of(BASE_PATH, name());

    public synchronized void enable() {
        set(true);
    }

    public synchronized void disable() {
        set(false);
    }

    private void set(boolean enable) {
        if (Log2.isEnabled()) {
            Log2.info(TAG, line.getPath(), " enabled:", enable);
        }
        line.setOutput(enable);
    }
}
