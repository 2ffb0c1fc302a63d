/*
 * Each constant drives the sysfs file of its own name in the base folder, written through
 * Gpio.Line.Sysfs.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.support.device.Gpio;
import com.ralvivan.iot.support.util.Log2;

/**
 * The power and switch lines of the functions, each one sysfs node of the device.
 */
enum Pin {
    xt_scan_en,
    xt_dc_in_en,
    xt_uhf_en,
    xt_lf_en,
    xt_rfid_5v_en,
    xt_reserved_io_3v3_en,
    xt_reserved_print_io,
    xt_reserved_rfid_io1,
    xt_reserved_rfid_io2,
    xt_uart_a,
    xt_uart_b;

    private static final String TAG = "FunctionPowerPin";
    private static final String BASE_PATH = "/sys/devices/soc.0/xt_dev.68/";

    private final Gpio.Line.Sysfs line = Gpio.Line.Sysfs.of(BASE_PATH, name());

    /**
     * Synchronized per constant, so writes to one pin happen in turn. The log line, when logging
     * is enabled, comes before the write, so it appears even when the write throws.
     */
    public synchronized void set(boolean enable) {
        if (Log2.isEnabled()) {
            Log2.info(TAG, line.getPath(), " enabled:", enable);
        }
        line.setOutput(enable);
    }
}
