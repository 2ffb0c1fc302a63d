package com.ralvivan.iot.support.sdm450;

/**
 * The board's functions: the kinds of function, the power group and the control groups.
 */
public final class FunctionType {

    private FunctionType() {
    }

    /**
     * One kind per group of the board: the power group and each control group.
     */
    public enum Kind {
        /**
         * Power is the power group, and each of the other six kinds has a Controls accessor of the
         * same name.
         */
        Power,
        Comm,
        Input,
        Rf,
        Led,
        Barcode,
        Camera
    }

    /**
     * 供电
     */
    public interface Power {
    }

    /**
     * The control groups; each accessor hands out the board's one instance of its group.
     */
    public interface Controls {

        /**
         * A kind with no PinFunction entry, such as Led or Camera, switches no pins yet.
         */
        Comm comm();

        Input input();

        Rf rf();

        Led led();

        Barcode barcode();

        Camera camera();

        /**
         * 通信(串口、红外、背板)
         */
        interface Comm {
        }

        /**
         * 输入(指纹等)
         */
        interface Input {
        }

        /**
         * 射频(超高频)
         */
        interface Rf {
        }

        interface Led {
        }

        /**
         * 条码
         */
        interface Barcode {
        }

        interface Camera {
        }
    }
}
