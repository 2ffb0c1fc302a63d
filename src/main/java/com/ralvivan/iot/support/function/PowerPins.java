package com.ralvivan.iot.support.function;

/**
 * The power pins that the functions drive.
 */
public final class PowerPins {
    private PowerPins() {
    }

    public static final class Group {
        private Group() {
        }

        /**
         * What a function wants of a pin: high, low, or left as it is.
         */
        public enum State {
            ON,
            OFF,
            /**
             * Unlike OFF, nothing is written to the pin.
             */
            NONE
        }
    }
}
