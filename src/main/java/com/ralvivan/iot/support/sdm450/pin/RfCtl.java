package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType;

/**
 * 射频控制组; SystemCtlSdm450 holds the one instance.
 */
final class RfCtl implements FunctionType.Controls.Rf {
}
