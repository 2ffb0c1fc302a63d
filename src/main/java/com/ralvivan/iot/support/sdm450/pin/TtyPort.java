/*
 * Names the serial device nodes by what they are wired to, each holding a fixed device path.
 */
package com.ralvivan.iot.support.sdm450.pin;

enum TtyPort {

    ttyHSL1_InnerUhf_FarIR("/dev/ttyHSL1"),

    ttyHSL0_BB("/dev/ttyHSL0"),

    ttyHSL3_Barcode("/dev/ttyHSL3");


    ;
    private final String path;


    public final String getPath() {
        return this.path;
    }

    TtyPort(String path) {
        this.path = path;
    }

}
