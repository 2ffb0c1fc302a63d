/*
 * Maps a reader name kept in DeviceSetting to a concrete Device instance, and exposes the names
 * offered for selection. setDevice stores a chosen name and needValidateKlwLabel stores a flag.
 * getDevice later reads both back through DeviceSetting, builds the Device for the stored name and
 * applies the flag to it. Each getDevice call constructs a new instance, so no reader object is
 * shared between calls.
 */
package com.calvovan.commonscanner.base;

import android.content.Context;

import com.calvovan.reader.KLWUF04EGO01;
import com.calvovan.reader.KLW_UH45EX1;
import com.calvovan.reader.KLW_UH55EC2;
import com.calvovan.reader.KLW_UH55EH2;
import com.calvovan.reader.KLW_UH55EH3;
import com.calvovan.reader.KLW_UH55EX1;
import com.calvovan.reader.KLW_UH55EY1;
import com.calvovan.reader.KLW_UH55XL1;
import com.calvovan.reader.KLW_UR04PI1;
import com.calvovan.reader.KLW_UT05MS1;
import com.calvovan.reader.KLW_UT05MS2;
import com.calvovan.reader.KLW_UT55KM2;
import com.calvovan.reader.RlkUHK71V164BSPQRDevice;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.DeviceSetting;

import java.util.ArrayList;
import java.util.List;

public class AllDevice {
    /**
     * Matching is exact and case sensitive, and the names mix hyphens and underscores, so
     * "KLW-UT05MS1" with a hyphen falls to the default. A null name makes the String switch throw
     * NullPointerException.
     */
    private  static Device getDeviceWithName(String name) {
        // Any name not matched below falls back to a KLW_UH55EC2 instance, so this method never
        // returns null.
        Device device = new KLW_UH55EC2();
        switch (name){
            case "KLW_UT05MS1":
                device = new KLW_UT05MS1();
                break;
            case "KLW-KLW_UT05MS2":
                device = new KLW_UT05MS2();
                break;
            case "KLW_UT55KM2":
                device = new KLW_UT55KM2();
                break;
            case "KLW-UH55EC2":
                device = new KLW_UH55EC2();
                break;
            case "KLW-UH55EH2":
                device = new KLW_UH55EH2();
                break;
            case "KLW-UH55EH3":
                device = new KLW_UH55EH3();
                break;
            case "KLW-UH55EY1":
                device = new KLW_UH55EY1();
                break;
            case "KLW-UH45EX1":
                device = new KLW_UH45EX1();
                break;
            case "KLW-UH55EX1":
                device = new KLW_UH55EX1();
                break;
            case "KLW-UHK71V164BSP_QR":
                device = new RlkUHK71V164BSPQRDevice();
                break;
            case "KLW-UH55LX1":
                device = new KLW_UH55XL1();
                break;
            case "KLW-UR04PI1":
                device = new KLW_UR04PI1();
                break;
            case "KLW-UF04EG01":
                device = new KLWUF04EGO01();
        }
        return device;
    }

    public static void setDevice(Context context, String device) {
        DeviceSetting.setDevice(context, device);
    }

    /**
     * Builds a new list on each call, so callers may modify it freely. It holds eleven names in a
     * fixed order. "KLW-UHK71V164BSP_QR" and "KLW-UF04EG01" are accepted by getDeviceWithName but
     * do not appear here.
     */
    public static List<String> getAllDevice() {
        List<String> list = new ArrayList<>();
        list.add("KLW-UH55EH2");
        list.add("KLW-UH45EX1");
        list.add("KLW-UH55EC2");
        list.add("KLW-UH55EX1");
        list.add("KLW-UH55LX1");
        list.add("KLW-UH55EH3");
        list.add("KLW-UR04PI1");
        list.add("KLW-KLW_UT05MS2");
        list.add("KLW-UH55EY1");
        list.add("KLW_UT05MS1");
        list.add("KLW_UT55KM2");
        return list;
    }

    /**
     * Example: if the stored name is "KLW-UR04PI1" and the stored flag is true, this returns a
     * fresh KLW_UR04PI1 with label validation enabled. An unrecognised stored name yields a
     * KLW_UH55EC2 carrying the same flag.
     */
    public static Device getDevice(Context context) {
        String deviceName = DeviceSetting.getDevice(context);

        Device device = getDeviceWithName(deviceName);
        device.setValidateCalvovanLabel(DeviceSetting.getNeedValidateKlwLabel(context));
        return device;
    }

    public static void needValidateKlwLabel(Context context, boolean need) {
        DeviceSetting.setNeedValidateKlwLabel(context, need);
    }

}
