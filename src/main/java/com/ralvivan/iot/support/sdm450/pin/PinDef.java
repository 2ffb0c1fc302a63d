package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.device.Gpio;
import com.ralvivan.iot.support.util.Log2;
import com.ralvivan.iot.support.util.Preconditions;

/**
 * The board's output pins, each one sysfs node under BASE_PATH. The label is fixed; the node
 * name starts as the label and may be set to another name for a board that names the node
 * differently.
 */
enum PinDef {
    gpio_bb2,
    gpio_bb3,
    gpio_fb2,
    gpio_fb3,
    gpio_ir2,
    gpio_ir3,
    scan_in_en,
    scan_trig,
    ldo_ir_en,
    ldo_fb_en,
    switch_vbat_15a_en,
    usb_dcdc_25a_en,
    ldo_bb_en,
    uart_sel1_en,
    stm8_enable,
    stm8_road_select,
    stm8_baud_value;

    private static final String TAG = "PinDefSDM450";
    private static final String BASE_PATH = "/sys/class/xt_gpio/";

    /**
     * Volatile because setPinName may run on another thread than powerOn and powerOff. Each write
     * reads it once.
     */
    private volatile String pinName = name();

    public String getLabel() {
        return name();
    }

    public String getPinName() {
        return pinName;
    }

    public void setPinName(String pinName) {
        // Null and empty names are rejected. The label stays the constant's name.
        Preconditions.checkArgument(pinName != null && !pinName.isEmpty(), "pin name is empty");
        this.pinName = pinName;
    }

    public void powerOn() {
        write(true);
    }

    public void powerOff() {
        write(false);
    }

    private void write(boolean enable) {
        // Built on each write from the current pinName, so a renamed node takes effect at the next
        // switch.
        Gpio.Line.Sysfs line = Gpio.Line.Sysfs.of(BASE_PATH, pinName);
        if (Log2.isEnabled()) {
            Log2.info(TAG, line.getPath(), " enabled:", enable);
        }
        line.setOutput(enable);
    }
}
