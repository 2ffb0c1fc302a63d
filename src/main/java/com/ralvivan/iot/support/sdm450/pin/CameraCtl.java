package com.ralvivan.iot.support.sdm450.pin;

import com.ralvivan.iot.support.sdm450.FunctionType;

/**
 * 摄像头控制组; SystemCtlSdm450 holds the one instance.
 */
final class CameraCtl implements FunctionType.Controls.Camera {
}
