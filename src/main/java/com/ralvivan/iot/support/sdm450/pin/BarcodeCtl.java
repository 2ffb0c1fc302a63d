package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType;

/**
 * 条码控制组; SystemCtlSdm450 holds the one instance.
 */
final class BarcodeCtl implements FunctionType.Controls.Barcode {
}
