/*
 * Callback that receives a scanned barcode result as a string.
 */
package com.calvovan.readerapi.interfaces;

public interface OnBarCodeResultListener {
    void onBarCodeResult(String barCodeResult);
}
