package com.ralvivan.iot.support.sdm450;

import java.util.Set;

/**
 * Board control: the power group, the control groups, and which kinds of pin a function needs.
 */
public abstract class SystemCtlBase {

    /**
     * The group that switches every pin of Kind.Power.
     */
    public abstract FunctionType.Power getPowerCtl();

    public abstract FunctionType.Controls getControls();

    /**
     * The kinds of the pins that the given kind of function uses; empty when it uses none.
     */
    public abstract Set<FunctionType.Kind> listPinsFor(FunctionType.Kind kind);
}
