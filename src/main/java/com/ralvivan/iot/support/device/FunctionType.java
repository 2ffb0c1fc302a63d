package com.ralvivan.iot.support.device;

import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.Set;

/**
 * The device's functions and the powers that serve them.
 */
public final class FunctionType {
    private static final FunctionType INSTANCE = new FunctionType();

    private final Power power = new Power();

    private FunctionType() {
    }

    public static FunctionType getInstance() {
        return INSTANCE;
    }

    public Power power() {
        return power;
    }

    /**
     * The kinds obtain() names when they stand in the way.
     */
    public enum Kind {
        Barcode,
        FingerPrint,
        Lf,
        Uhf,
        FarIr,
        HfB,
        InfraredThermometer,
        SamCard,
        Idcard
    }

    public static final class Power {
        /**
         * Set by the FingerPrint constructor and guarded by this Power's monitor.
         */
        private FingerPrint fingerPrint;

        private Power() {
        }

        /**
         * @return the fingerprint power made last, null while there is none
         */
        public synchronized FingerPrint fingerPrint() {
            return fingerPrint;
        }

        /**
         * Replaces any earlier one; nothing ever clears it.
         */
        private synchronized void install(FingerPrint fingerPrint) {
            this.fingerPrint = fingerPrint;
        }

        /**
         * The power of the fingerprint function; each one made becomes the device's one.
         */
        public abstract static class FingerPrint {

            protected FingerPrint() {
                // Every construction registers itself, so the last FingerPrint built is the one
                // fingerPrint() returns.
                getInstance().power().install(this);
            }

            public abstract SerialPort.Handle getSerialPort();

            public abstract void powerOn();

            public abstract void powerOff();

            public abstract Configuration getConfiguration();

            /**
             * @return empty when obtained, else the kinds in the way
             */
            public abstract Set<Kind> obtain();

            public abstract void relinquish();

            public abstract boolean isObtained();

            public enum Model {
                ModelB_Zhiang_USB_LD8800M,
                ModelC_FBI,
                ModelD_DiAnJie_TLK1NC02
            }

            public interface Configuration {
                ModelSetting getModelSetting();

                interface ModelSetting {
                    /**
                     * @return the configured model; throws while none is configured
                     */
                    Model get();

                    void set(Model model) throws IOException;

                    boolean isConfigured();

                    /**
                     * The models set() may be given.
                     */
                    Set<Model> getOptions();
                }
            }
        }
    }
}
