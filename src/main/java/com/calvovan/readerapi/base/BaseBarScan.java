/*
 * Stores one bar-code result listener and forwards each scanned code to it; setting a new listener
 * replaces the old one.
 */
package com.calvovan.readerapi.base;

import com.calvovan.readerapi.interfaces.IBarScan;
import com.calvovan.readerapi.interfaces.OnBarCodeResultListener;

public abstract class BaseBarScan implements IBarScan {

    OnBarCodeResultListener onBarCodeResultListener;
    @Override
    public void setOnBarCodeResultListener(OnBarCodeResultListener onBarCodeResultListener) {
        this.onBarCodeResultListener = onBarCodeResultListener;
    }

    /**
     * With no listener set, the code is dropped, not queued.
     */
    public void onTagBarCodeEvent(String code) {
        if(onBarCodeResultListener != null) {
            this.onBarCodeResultListener.onBarCodeResult(code);
        }
    }
}
