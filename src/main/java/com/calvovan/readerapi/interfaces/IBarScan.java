/*
 * Barcode scanner lifecycle with init, start, stop, unInit and a result listener.
 */
package com.calvovan.readerapi.interfaces;

import android.content.Context;

public  interface IBarScan {
 boolean init(Context context);
 boolean start();
 boolean stop();
 boolean unInit();
 void setOnBarCodeResultListener(OnBarCodeResultListener listener);

}
