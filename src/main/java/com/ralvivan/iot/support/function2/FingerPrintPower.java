/*
 * Switches the fingerprint module's power according to the model held in a persisted setting, and
 * gates its use through the FingerPrint entry of Function. powerOn and powerOff branch on the same
 * model value. One model also drives the ldo_fb_en pin and powers the device over USB control
 * channel2, while two others only switch that channel's OTG mode; any other model does nothing.
 * The channel taken in powerOn is kept in a field so that powerOff can release it.
 */
package com.ralvivan.iot.support.function2;

import com.ralvivan.iot.core.config.setting.Setting;
import com.ralvivan.iot.support.device.FunctionType;
import com.ralvivan.iot.support.usb2.UsbControl;
import com.ralvivan.iot.support.util.Preconditions;
import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.Set;

final class FingerPrintPower extends FunctionType.Power.FingerPrint {

    @Override
    public SerialPort.Handle getSerialPort() {
        return null;
    }

    /**
     * Backing setting for the model. The accessor below forwards every call to it, and powerOn and
     * powerOff reach it through getConfiguration.
     */
    Setting<FunctionType.Power.FingerPrint.Model> store = Settings.fingerPrintModel;
    /**
     * Set by powerOn and cleared by powerOff. It stays null when acquire returned null, so a later
     * powerOff skips the channel call.
     */
    private UsbControl channel = null;

    @Override
    public synchronized void powerOn() {
        // The model is read again on every call. If the setting changes between powerOn and
        // powerOff, powerOff takes the branch of the new model.
        FunctionType.Power.FingerPrint.Model model = FunctionType.getInstance().power().fingerPrint().getConfiguration().getModelSetting().get();

        switch (model) {
            case ModelC_FBI: {
                PowerPin.ldo_fb_en.enable();
                channel = UsbControl.acquire(UsbControl.ControlChannel.channel2);
                // When acquire returns null, only the pin is enabled, and powerOff later only
                // disables the pin.
                if (channel != null) {
                    channel.powerOnOtg();
                }
                return;
            }
            case ModelB_Zhiang_USB_LD8800M:
            case ModelD_DiAnJie_TLK1NC02: {
                channel = UsbControl.acquire(UsbControl.ControlChannel.channel2);
                if (channel != null) {
                    channel.enableOtg();
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public synchronized void powerOff() {
        FunctionType.Power.FingerPrint.Model model = FunctionType.getInstance().power().fingerPrint().getConfiguration().getModelSetting().get();

        switch (model) {
            case ModelC_FBI: {
                PowerPin.ldo_fb_en.disable();
                if (channel != null) {
                    channel.powerOffDevice();
                    channel = null;
                }
                return;
            }
            case ModelB_Zhiang_USB_LD8800M:
            case ModelD_DiAnJie_TLK1NC02: {
                if (channel != null) {
                    channel.switchToDevice();
                    channel = null;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * getModelSetting reads the accessor field at call time, not at construction. Declaring holder
     * before accessor is therefore fine, because both are set before any call.
     */
    FunctionType.Power.FingerPrint.Configuration holder = new FunctionType.Power.FingerPrint.Configuration() {
        @Override
        public FunctionType.Power.FingerPrint.Configuration.ModelSetting getModelSetting() {
            return accessor;
        }
    };

    FunctionType.Power.FingerPrint.Configuration.ModelSetting accessor = new FunctionType.Power.FingerPrint.Configuration.ModelSetting() {
        @Override
        public FunctionType.Power.FingerPrint.Model get() {
            return store.get();
        }

        @Override
        public void set(FunctionType.Power.FingerPrint.Model model) throws IOException {
            store.set(model);

        }

        @Override
        public boolean isConfigured() {
            return store.isConfigured();
        }

        @Override
        public Set<FunctionType.Power.FingerPrint.Model> getOptions() {
            return store.getOptions();
        }
    };

    @Override
    public FunctionType.Power.FingerPrint.Configuration getConfiguration() {
        return holder;
    }

    @Override
    public synchronized Set<FunctionType.Kind> obtain() {
        // Obtaining twice without a relinquish in between fails this state check. Function.obtain
        // instead returns an empty set for an already held function.
        Preconditions.checkState(isObtained() == false, "FingerPrint want to obtain but had obtained here");
        return Function.FingerPrint.obtain();
    }

    @Override
    public synchronized void relinquish() {
        Preconditions.checkState(isObtained() == true, "FingerPrint want to relinquish but not obtained here");
        Function.FingerPrint.relinquish();
    }

    @Override
    public synchronized boolean isObtained() {
        return Function.FingerPrint.isLocked();
    }

}
