package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType.Kind;

import java.util.ArrayList;
import java.util.List;

/**
 * What the board's pins do for each function: the kind of function served, and the kind of the
 * pin, that is the group that switches it.
 */
enum PinFunction {
    // 超高频: switch_vbat_15a_en 供电; 与远红外共用 ttyHSL1, 由 uart_sel1_en 切换
    RfPower(Kind.Rf, Kind.Power),
    RfUartSelect(Kind.Rf, Kind.Comm),
    // 远红外: ldo_ir_en 供电, gpio_ir2/gpio_ir3, ttyHSL1
    IrPower(Kind.Comm, Kind.Power),
    IrUartSelect(Kind.Comm, Kind.Comm),
    // 背板: ldo_bb_en 供电, gpio_bb2/gpio_bb3, ttyHSL0 经 stm8 选择通道与波特率
    BackBoardPower(Kind.Comm, Kind.Power),
    // 指纹: ldo_fb_en 供电, gpio_fb2/gpio_fb3
    FingerPrintPower(Kind.Input, Kind.Power),
    FingerPrintLines(Kind.Input, Kind.Input),
    // 条码: scan_in_en 供电, scan_trig 触发, ttyHSL3
    BarcodePower(Kind.Barcode, Kind.Power),
    BarcodeTrigger(Kind.Barcode, Kind.Barcode);

    private final Kind function;
    private final Kind kind;

    /**
     * function is the kind served. kind is the group that switches the pin, for example
     * IrUartSelect is Comm served by Comm.
     */
    PinFunction(Kind function, Kind kind) {
        this.function = function;
        this.kind = kind;
    }

    /**
     * The pin functions that serve the given kind of function, in declaration order.
     */
    static List<PinFunction> listFor(Kind function) {
        // Kinds with no entry, such as Led or Camera, give an empty list. Kind.Rf gives RfPower
        // and then RfUartSelect.
        List<PinFunction> list = new ArrayList<>();
        for (PinFunction i : values()) {
            if (i.function == function) {
                list.add(i);
            }
        }
        return list;
    }

    Kind getKind() {
        return kind;
    }
}
