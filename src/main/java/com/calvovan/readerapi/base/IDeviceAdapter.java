/*
 * Lifecycle contract for a device adapter: identity, status, EPC writing, and start, stop, reinit
 * and uninit.
 */
package com.calvovan.readerapi.base;

import android.content.Context;

public interface IDeviceAdapter {
    String getDeviceName();
    int Status();
    void uninit();
    int writeEPC(String strEPC);
    void start(Context ctx);
    void stop();
    void reinitAndStart(Context ctx);
}
