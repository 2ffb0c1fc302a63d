/*
 * Resolves the barcode scanner chosen in DeviceSetting to an IBarScan implementation, and lists
 * the names that can be chosen. setDevice stores a name, and getDevice reads it back and builds a
 * new scanner for it on each call.
 */
package com.calvovan.commonscanner.base;

import android.content.Context;

import com.calvovan.qrcode.KLW_UH55EH3_QR;
import com.calvovan.qrcode.KLW_UH55EY1_QR;
import com.calvovan.qrcode.RlkC72DeviceQR;
import com.calvovan.reader.RlkUH55ED1QRDevice;
import com.calvovan.readerapi.base.BaseBarScan;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.interfaces.IBarScan;

import java.util.ArrayList;
import java.util.List;

public class QRCodeDevice {
    private  static IBarScan getDeviceWithName(String name) {
        // Unmatched names fall back to KLW_UH55EH3_QR. A null name throws NullPointerException
        // from the switch.
        BaseBarScan device = new KLW_UH55EH3_QR();
        switch (name){
            case "KLW-UH55EC2-QR":
                device = new RlkC72DeviceQR();
                break;
            case "KLW_UH55EH3-QR":
                device = new KLW_UH55EH3_QR();
                break;
            case "KLW-UH55EX1-QR":
                device = new RlkUH55ED1QRDevice();
                break;
            case "KLW-UH55EY1-QR":
                device = new KLW_UH55EY1_QR();
                break;
            // KLW-UH55EX1-QR, KLW_UT05MS1-QR and KLW_UT55KM2-QR all resolve to RlkUH55ED1QRDevice.
            case "KLW_UT05MS1-QR":
                device = new RlkUH55ED1QRDevice();
                break;
            case "KLW_UT55KM2-QR":
                device = new RlkUH55ED1QRDevice();
                break;
        }
        return device;
    }

    public static List<String> getAllDevice() {
        List<String> list = new ArrayList<>();
        list.add("KLW-UH55EC2-QR");
        list.add("KLW_UH55EH3-QR");
        list.add("KLW-UH55EX1-QR");
        list.add("KLW-UH55EY1-QR");
        list.add("KLW_UT05MS1-QR");
        list.add("KLW_UT55KM2-QR");
        return list;
    }

    /**
     * Unlike AllDevice.getDevice, this applies no label validation flag to the returned scanner.
     */
    public static IBarScan getDevice(Context context) {
        String deviceName = DeviceSetting.getQRDevice(context);
        return getDeviceWithName(deviceName);
    }

    public static void setDevice(Context context, String device) {
        DeviceSetting.setQRDevice(context, device);
    }
}
