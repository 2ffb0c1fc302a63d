package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType;

/**
 * 输入控制组; SystemCtlSdm450 holds the one instance.
 */
final class InputCtl implements FunctionType.Controls.Input {
}
