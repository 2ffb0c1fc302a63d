package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType;

/**
 * 供电组; SystemCtlSdm450 holds the one instance.
 */
final class PowerCtl implements FunctionType.Power {
}
