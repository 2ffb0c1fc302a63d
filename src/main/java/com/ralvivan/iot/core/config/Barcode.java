package com.ralvivan.iot.core.config;

import com.ralvivan.iot.core.config.setting.Setting;

/**
 * The device's barcode configuration; the engine model is a persisted setting.
 */
public final class Barcode {
    /**
     * One instance per process; the model itself lives in the setting file.
     */
    private static final Barcode DEVICE = new Barcode();

    private final Engine engine = new Engine();

    private Barcode() {
    }

    public static Barcode device() {
        return DEVICE;
    }

    public Engine getEngine() {
        return engine;
    }

    public static final class Engine {
        /**
         * The stored text is the constant's name, so renaming a constant makes a stored value
         * unreadable and getModel throw.
         */
        private final Setting<Model> model = new Setting<>("barcode.engine.model", Model.class);

        private Engine() {
        }

        /**
         * @return the configured engine; throws while none is configured
         */
        public Model getModel() {
            return model.get();
        }

        public enum Model {
            ZebraSE2100,
            ZebraSE4710
        }
    }
}
