/*
 * Gives one shared instance holding one Config, and the enum of eight peripheral power types.
 * Config's constructor is private, so only this class creates it. getBarcode asks Barcode.device()
 * on each call instead of keeping the result.
 */
package com.ralvivan.iot.support.power;

import com.ralvivan.iot.core.config.Barcode;

/**
 * The device's peripheral power types and the configuration they depend on.
 */
public final class FunctionType {
    private static final FunctionType INSTANCE = new FunctionType();

    private final Config config = new Config();

    private FunctionType() {
    }

    public static FunctionType getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    public enum PowerType {
        Barcode,
        FingerPrint,
        Lf,
        Uhf,
        FarIr,
        HfB,
        InfraredThermometer,
        LaserRanging
    }

    public static final class Config {
        private Config() {
        }

        public Barcode getBarcode() {
            return Barcode.device();
        }
    }
}
