/*
 * Wraps each pin definition so it is switched in one of two ways. Pins built with a counter (the
 * four marked true) are shared and switch only through increaseUseCountPowerOnIfNeed and
 * decreaseUseCountPowerOffIfNeed. These power the pin on when the global count reads 1 after an
 * increase, and off when it reads 0 after a decrease. Pins without a counter switch only through
 * powerOn and powerOff, and each pair of methods rejects the other kind of pin.
 */
package com.ralvivan.iot.support.sdm450.pin;

import android.util.Log;

import com.ralvivan.iot.common.ipc.sync.counter.LockState;
import com.ralvivan.iot.support.util.Preconditions;

enum Pin {
    gpio_bb2(PinDef.gpio_bb2, false),
    gpio_bb3(PinDef.gpio_bb3, false),
    gpio_fb2(PinDef.gpio_fb2, false),
    gpio_fb3(PinDef.gpio_fb3, false),
    gpio_ir2(PinDef.gpio_ir2, false),
    gpio_ir3(PinDef.gpio_ir3, false),
    scan_in_en(PinDef.scan_in_en, false),
    scan_trig(PinDef.scan_trig, false),
    ldo_ir_en(PinDef.ldo_ir_en, false),
    ldo_fb_en(PinDef.ldo_fb_en, true),
    switch_vbat_15a_en(PinDef.switch_vbat_15a_en, true),
    usb_dcdc_25a_en(PinDef.usb_dcdc_25a_en, true),
    ldo_bb_en(PinDef.ldo_bb_en, true),
    uart_sel1_en(PinDef.uart_sel1_en, false),
    stm8_enable(PinDef.stm8_enable, false),
    stm8_road_select(PinDef.stm8_road_select, false),
    stm8_baud_value(PinDef.stm8_baud_value, false);


    private static final String TAG = "PinSDM450";
    private PinDef pin;
    /**
     * Null for directly switched pins; whether it is null decides which switching methods a pin
     * accepts.
     */
    private final LockState counter;

    Pin(PinDef pin, boolean withCounter) {
        this.pin = pin;

        // pins with a counter are shared: they are switched through the use count, not directly
        if (withCounter) {
            this.counter = LockState.create(LockState.Kind.Data2, "pin_" + pin.getLabel());
        } else {
            this.counter = null;
        }
    }


    public String getPinName() {
        return this.pin.getPinName();
    }

    /**
     * Synchronized on the enum constant, and the count change, the globalCount read and the power
     * switch all happen between the counter's lock and unlock.
     */
    public synchronized void increaseUseCountPowerOnIfNeed() {
        Preconditions.checkState(counter != null, "pin " + pin.getLabel() + " connot operate with counter ,because it has no counter");
        int lockCount = 0;
        try {
            // Unlock runs in finally only when lock returned a positive count, so if lock itself
            // throws, lockCount stays 0 and nothing is released.
            lockCount = counter.access().lock();
            counter.access().increase();

            int localCount = counter.access().localCount();
            int globleCount = counter.access().globalCount();

            // The pin is powered on only when the count reads 1 after the increase, i.e. for the
            // first user; a second user reads 2 and the pin is left on.
            if (globleCount == 1) {
                pin.powerOn();
                Log.v(TAG, pin.getLabel() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " powerOn");
            } else {
                Log.v(TAG, pin.getLabel() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " do nothing");
            }
        } finally {
            if (lockCount > 0) {
                counter.access().unlock();
            }
        }
    }

    public synchronized void decreaseUseCountPowerOffIfNeed() {
        Preconditions.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
        int lockCount = 0;
        try {
            lockCount = counter.access().lock();
            int localCount = counter.getLocalCount();
            // Decreasing without a matching local increase fails here, before the count changes.
            Preconditions.checkState(localCount > 0, pin.getLabel() + " localCount should >0 ,but " + localCount);
            counter.access().decrease();

            localCount = counter.access().localCount();
            int globleValue = counter.access().globalCount();


            // With two users, the first decrease reads 1 and does nothing, and the second reads 0
            // and switches the pin off.
            if (globleValue == 0) {
                pin.powerOff();
                Log.v(TAG, pin.getLabel() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " powerOff");
            } else {
                Log.v(TAG, pin.getLabel() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " do nothing");
            }

        } finally {
            if (lockCount > 0) {
                counter.access().unlock();
            }
        }
    }


    public void powerOn() {
        Preconditions.checkState(counter == null, "pin " + this + " connot operate directly");
        pin.powerOn();
    }

    public void powerOff() {
        Preconditions.checkState(counter == null, "pin " + this + " connot operate directly");
        pin.powerOff();
    }

    public void setPinName(String pinName) {
        this.pin.setPinName(pinName);
    }
}
