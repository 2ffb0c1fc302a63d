/*
 * One eagerly built instance hands out a Device whose getBarcode asks Barcode.device() on each
 * call, so this class keeps no barcode state of its own.
 */
package com.ralvivan.iot.support.function;

import com.ralvivan.iot.core.config.Barcode;

/**
 * The device's functions and their configuration.
 */
public final class FunctionManager {
    private static final FunctionManager INSTANCE = new FunctionManager();

    private final Device device = new Device();

    private FunctionManager() {
    }

    public static FunctionManager getInstance() {
        return INSTANCE;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Only names the functions; nothing in this class maps them to configuration.
     */
    public enum FunctionType {
        Barcode,
        FingerPrint,
        Lf,
        Uhf,
        FarIr,
        LaserIrMeter,
        HfB,
        InfraredThermometer,
        LaserRanging,
        Idcard,
        SamCard,
        SecurityUnit
    }

    public static final class Device {
        private Device() {
        }

        public Barcode getBarcode() {
            return Barcode.device();
        }
    }
}
