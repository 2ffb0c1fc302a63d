package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType;

/**
 * 通信控制组; SystemCtlSdm450 holds the one instance.
 */
final class CommCtl implements FunctionType.Controls.Comm {
}
