/*
 * Lists the device's four functions as an enum; Functions is never instantiated.
 */
package com.ralvivan.iot.support.hardware;

/**
 * The device's functions.
 */
public final class Functions {
    private Functions() {
    }

    public enum Function {
        Barcode,
        FingerPrint,
        Lf,
        Uhf
    }
}
