/*
 * A single instance, built when the class loads, exposes two chains of accessor objects.
 * device().model().vendor().kind() reads the barcode engine model from Barcode.device(), and
 * reader().settings().uhf().config().mode() reads the UHF mode setting. Each node is created once
 * with its parent and holds nothing but the next node, so every value comes from the underlying
 * configuration at the moment of the call.
 */
package com.ralvivan.iot.support.function;

import com.ralvivan.iot.core.config.Barcode;

/**
 * The device's functions and the configuration they depend on: the barcode engine and the UHF
 * reader mode, both persisted settings.
 */
public final class FunctionType {
    private static final FunctionType CURRENT = new FunctionType();

    private final Device device = new Device();
    private final Reader reader = new Reader();

    private FunctionType() {
    }

    public static FunctionType current() {
        return CURRENT;
    }

    public Device device() {
        return device;
    }

    public Reader reader() {
        return reader;
    }

    /**
     * Longer than the Kind enum in the device package: Printer, Rs485, LaserIrMeter and
     * LaserRanging exist only here, so valueOf on that enum fails for these names.
     */
    public enum Kind {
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
        Printer,
        Rs485
    }

    public static final class Device {
        private final Model model = new Model();

        private Device() {
        }

        public Model model() {
            return model;
        }

        public static final class Model {
            private final Vendor vendor = new Vendor();

            private Model() {
            }

            public Vendor vendor() {
                return vendor;
            }
        }

        /**
         * The barcode engine the device is built with.
         */
        public static final class Vendor {
            private Vendor() {
            }

            /**
             * @return the configured engine; throws while none is configured
             */
            public Barcode.Engine.Model kind() {
                // Nothing is cached along the chain, so a change of the configured engine shows on
                // the next call.
                return Barcode.device().getEngine().getModel();
            }
        }
    }

    public static final class Reader {
        private final Settings settings = new Settings();

        private Reader() {
        }

        public Settings settings() {
            return settings;
        }

        public static final class Settings {
            private final Uhf uhf = new Uhf();

            private Settings() {
            }

            public Uhf uhf() {
                return uhf;
            }
        }

        public static final class Uhf {
            private final Config config = new Config();

            private Uhf() {
            }

            public Config config() {
                return config;
            }
        }

        public static final class Config {
            /**
             * The value is looked up under the key uhf.mode and read as a Mode constant.
             */
            private final com.ralvivan.iot.core.config.setting.Setting<Build.Setting.Mode> mode =
                    new com.ralvivan.iot.core.config.setting.Setting<>("uhf.mode", Build.Setting.Mode.class);

            private Config() {
            }

            /**
             * @return the configured mode, null while none is configured (the module is built in)
             */
            public Build.Setting.Mode mode() {
                // Checking isConfigured first turns the unconfigured case into null rather than
                // calling get. With DefaultAsBuildOut as the only Mode, null means the module is
                // built in and a non-null result means it sits outside.
                return mode.isConfigured() ? mode.get() : null;
            }
        }
    }

    public static final class Build {
        private Build() {
        }

        public static final class Setting {
            private Setting() {
            }

            public enum Mode {
                /**
                 * The UHF module sits outside the device.
                 */
                DefaultAsBuildOut
            }
        }
    }
}
