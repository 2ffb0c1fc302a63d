package com.calvovan.qrcode;

import com.calvovan.reader.RlkUH55ED1QRDevice;

/**
 * The KLW_UH55EC2 scanner is the system scanner service, as for RlkUH55ED1QRDevice: results come
 * as its broadcast, newlines removed.
 */
public class RlkC72DeviceQR extends RlkUH55ED1QRDevice {
}
