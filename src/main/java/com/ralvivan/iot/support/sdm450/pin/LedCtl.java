package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType;

/**
 * LED控制组; SystemCtlSdm450 holds the one instance.
 */
final class LedCtl implements FunctionType.Controls.Led {
}
