/*
 * Callback that receives a power value as a single int.
 */
package com.calvovan.readerapi.interfaces;

public interface OnGotPowerListener {
    void onGotPower(int p) ;
}
