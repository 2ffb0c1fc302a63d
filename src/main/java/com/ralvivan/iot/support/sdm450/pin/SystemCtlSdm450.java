/*
 * Assembles the SDM450 system control from one instance of each control object, created with this
 * object and returned by the getters on every call. The Controls facade hands out the comm, input,
 * rf, led, barcode and camera controls, while getPowerCtl returns the power control.
 */
package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType;
import com.ralvivan.iot.support.sdm450.SystemCtlBase;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SystemCtlSdm450 extends SystemCtlBase {


    private static final String TAG = "SystemCtlSdm450QingdaoS917V6Update";

    private final PowerCtl powerCtl = new PowerCtl();
    private final CommCtl commCtl = new CommCtl();
    private final InputCtl inputCtl = new InputCtl();
    private final RfCtl rfCtl = new RfCtl();
    private final BarcodeCtl barcodeCtl = new BarcodeCtl();
    private final LedCtl ledCtl = new LedCtl();
    private final CameraCtl cameraCtl = new CameraCtl();

    @Override
    public FunctionType.Power getPowerCtl() {
        return this.powerCtl;
    }

    @Override
    public FunctionType.Controls getControls() {
        return this.controls;
    }

    /**
     * Each method returns the same shared control object, so callers that ask for a control twice
     * get one instance.
     */
    private final FunctionType.Controls controls = new FunctionType.Controls() {
        @Override
        public FunctionType.Controls.Comm comm() {
            return commCtl;
        }

        @Override
        public FunctionType.Controls.Input input() {
            return inputCtl;
        }

        @Override
        public FunctionType.Controls.Rf rf() {
            return rfCtl;
        }

        @Override
        public FunctionType.Controls.Led led() {
            return ledCtl;
        }

        @Override
        public FunctionType.Controls.Barcode barcode() {
            return barcodeCtl;
        }

        @Override
        public FunctionType.Controls.Camera camera() {
            return cameraCtl;
        }
    };


    @Override
    public Set<FunctionType.Kind> listPinsFor(FunctionType.Kind kind) {
        // Collects the kind of each PinFunction listed for the requested kind; duplicate kinds
        // collapse in the set, and an empty listing gives an empty read-only set.
        Set<FunctionType.Kind> kinds = new HashSet<>();
        for (PinFunction i : PinFunction.listFor(kind)) {
            kinds.add(i.getKind());
        }
        return Collections.unmodifiableSet(kinds);
    }
}
