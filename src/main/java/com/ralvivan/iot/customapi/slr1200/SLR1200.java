package com.ralvivan.iot.customapi.slr1200;

import com.ralvivan.iot.support.device.Gpio;
import com.ralvivan.iot.support.util.Log2;

/**
 * The UHF module inside the device: its power line and the serial port it answers on.
 */
public class SLR1200 {
    private static final String TAG = "SLR1200";
    private static final String BASE_PATH = "/sys/devices/soc.0/xt_dev.68/";
    // 内置超高频串口
    private static final String SERIAL_PORT = "/dev/ttyHSL1";
    private static SLR1200 instance;
    /**
     * The same sysfs node that Pin.xt_uhf_en drives.
     */
    private final Gpio.Line.Sysfs power = Gpio.Line.Sysfs.of(BASE_PATH, "xt_uhf_en");

    private SLR1200() {
    }

    /**
     * Synchronized so all callers share one instance.
     */
    public static synchronized SLR1200 getInstance() {
        if (instance == null) {
            instance = new SLR1200();
        }
        return instance;
    }

    //上电
    public boolean powerOn() {
        return setPower(true);
    }

    //下电
    public boolean powerOff() {
        return setPower(false);
    }

    public String serialportPath() {
        return SERIAL_PORT;
    }

    /**
     * False when the power line cannot be written.
     */
    private synchronized boolean setPower(boolean on) {
        try {
            power.setOutput(on);
            return true;
        } catch (IllegalStateException e) {
            Log2.error(TAG, power.getPath(), " power ", on, " failed: ", e.getMessage());
            return false;
        }
    }
}
