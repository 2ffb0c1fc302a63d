/*
 * Drives a fixed set of GPIO output lines exposed as sysfs attributes under one device directory.
 * Each constant pairs a sysfs handle with a LockState flag named pin_ plus its name. setOutput
 * writes most lines directly. XT_VBAT_OUT_EN is written under the flag's system lock and tracked
 * with a per-process share, which decides whether switching it off really turns the line off.
 */
package com.ralvivan.iot.support.pin;

import com.ralvivan.iot.core.ipc.lock.flag.LockState;
import com.ralvivan.iot.support.device.Gpio;
import com.ralvivan.iot.support.util.Blocking;
import com.ralvivan.iot.support.util.Log2;
import com.ralvivan.iot.support.util.Preconditions;

enum Pin implements Gpio.Line, Gpio.Line.Control {
    XT_DC_IN_EN("/sys/devices/soc.0/xt_dev.68/", "xt_dc_in_en"),
    XT_GPIO_112("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_112"),
    XT_GPIO_114("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_114"),
    XT_GPIO_118("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_118"),
    XT_GPIO_119("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_119"),
    XT_GPIO_49("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_49"),
    XT_LF_EN("/sys/devices/soc.0/xt_dev.68/", "xt_lf_en"),
    XT_UART1_START("/sys/devices/soc.0/xt_dev.68/", "xt_uart1_start"),
    XT_VBAT_OUT_EN("/sys/devices/soc.0/xt_dev.68/", "xt_vbat_out_en"),
    XT_VCC_3V3_EN("/sys/devices/soc.0/xt_dev.68/", "xt_vcc_3v3_en"),
    XT_SCAN_EN("/sys/devices/soc.0/xt_dev.68/", "xt_scan_en"),
    xt_uart_a("/sys/devices/soc.0/xt_dev.68/", "xt_uart_a"),
    xt_uart_b("/sys/devices/soc.0/xt_dev.68/", "xt_uart_b"),
    ;

    private static final String LOG_TAG = "Pin8916/Pin8939";
    private final Gpio.Line.Sysfs sysfs;
    /**
     * Read and changed only in the XT_VBAT_OUT_EN branch of setOutput.
     */
    private final LockState flag;


    Pin(String path, String name) {
        sysfs = Gpio.Line.Sysfs.of(path, name);
        flag = LockState.create(LockState.Storage.Data2, "pin_" + name);
    }

    @Override
    public synchronized String getPath() {
        return sysfs.getPath();
    }

    @Override
    public synchronized void setOutput(final boolean enable) {
        // Every other pin writes the requested level without counting, so the latest call decides
        // the line state.
        if (this != XT_VBAT_OUT_EN) {
            if (Log2.isEnabled()) {
                Log2.info(LOG_TAG, getPath() + " enabled:" + enable);
            }
            sysfs.setOutput(enable);
        } else {
            // 共享引脚：按本地与系统计数决定是否真正开关
            int localCount = flag.getLocalCount();

            // The local count is this process's single share in the line, 0 or 1. Other values
            // fail the state check before the system lock is taken.
            Preconditions.checkState(localCount == 0 || localCount == 1, "localCount!=0&&localCount!=1 " + "current value:" + localCount);
            // Stays -1 if taking the system lock throws. The finally block therefore only unlocks
            // after lockSystem returned a positive hold count.
            int lockHoldCount = -1;
            try {
                lockHoldCount = Blocking.call(new Blocking.Producer<Integer>() {
                    @Override
                    public Integer produce() throws InterruptedException {
                        return flag.lockSystem();
                    }
                });
                if (enable) {
                    // The count rises only from 0, so enabling twice from one process still leaves
                    // one share. The line itself is written on every enable.
                    if (localCount == 0) {
                        Blocking.run(new Blocking.Task() {
                            @Override
                            public void run() throws InterruptedException {
                                flag.increment();
                            }
                        });
                    }
                    sysfs.setOutput(enable);
                } else {
                    final int systemCount = Blocking.call(new Blocking.Producer<Integer>() {
                        @Override
                        public Integer produce() throws InterruptedException {
                            return flag.getSystemCount();
                        }
                    });
                    // Drive the line off only when no other holder remains system-wide (the count
                    // still includes this process's share); otherwise another holder keeps it
                    // powered.
                    if (systemCount == localCount) {
                        // Example: this process holds 1 share and another holds 1, so systemCount
                        // is 2 against a localCount of 1. The line stays on, but the local share
                        // is still dropped below.
                        sysfs.setOutput(enable);
                    }
                    // Decrements only a held share, so disabling without a prior enable leaves the
                    // counts as they were.
                    if (localCount > 0) {
                        Blocking.run(new Blocking.Task() {
                            @Override
                            public void run() throws InterruptedException {
                                flag.decrement();
                            }
                        });
                    }
                }
            } finally {
                if (lockHoldCount > 0) {
                    flag.unlockSystem();
                }
            }
        }
    }


}
