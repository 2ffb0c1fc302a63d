/*
 * Static accessors that store reader settings in preferences through PreferencesUtils. The reader
 * and QR device names use fixed keys and return the default names when nothing is saved. Power, Q,
 * session and work frequency use keys supplied by the caller, so each reader type can keep its own
 * values. Device.setParmeter reads Q, session and work frequency through these methods.
 */
package com.calvovan.readerapi.base;

import android.content.Context;

public class DeviceSetting {

    private static final String CURRENT_READER = "CURRENT_READER";
    private static final String CURRENT_QR = "CURRENT_QR";
    private static final String NEED_VALIDATE_KLW_LABEL = "NEED_VALIDATE_KLW_LABEL";
    /**
     * Returned by getDevice and getQRDevice when no name has been saved yet.
     */
    private static final String DEFAULT_DEVICE = "KLW-UH55EX1";
    private static final String DEFAULT_QR_DEVICE = "KLW-UH55EC2-QR";


    /**
     * Every member is static, so an instance carries no state.
     */
    public DeviceSetting() {
    }

    public static String getDevice(Context ctx) {
        return PreferencesUtils.getString(ctx, CURRENT_READER, DEFAULT_DEVICE);
    }

    public static void setDevice(Context ctx, String deviceName) {
        PreferencesUtils.putString(ctx, CURRENT_READER, deviceName);
    }

    /**
     * The caller's key and default are passed through unchanged, so two callers using different
     * keys keep separate power values.
     */
    public static int getPower(Context ctx, String powerKey, int defaultPower) {
        return PreferencesUtils.getInt(ctx, powerKey, defaultPower);
    }

    public static void setPower(Context ctx, String powerKey, int power) {
        PreferencesUtils.putInt(ctx, powerKey, power);
    }


    /**
     * The default is whatever PreferencesUtils.getBoolean gives for a missing key. This flag is
     * separate from Device.isValidateCalvovanLabel and must be copied there to take effect.
     */
    public static boolean getNeedValidateKlwLabel(Context ctx) {
        return PreferencesUtils.getBoolean(ctx, NEED_VALIDATE_KLW_LABEL);
    }

    public static void setNeedValidateKlwLabel(Context ctx, boolean value) {
        PreferencesUtils.putBoolean(ctx, NEED_VALIDATE_KLW_LABEL, value);
    }

    /**
     * Device.setParmeter passes 1 as the default here and 0 for session and work frequency.
     */
    public static int getQvalue(Context ctx, String qvalueKey, int defaultValue) {
        return PreferencesUtils.getInt(ctx, qvalueKey, defaultValue);
    }

    public static void setQvalue(Context ctx, String qvalueKey, int Qvalue) {
        PreferencesUtils.putInt(ctx, qvalueKey, Qvalue);
    }

    public static int getSession(Context ctx, String sessionkey, int defaultSession) {
        return PreferencesUtils.getInt(ctx, sessionkey, defaultSession);
    }

    public static void setSession(Context ctx, String sessionkey, int session) {
        PreferencesUtils.putInt(ctx, sessionkey, session);
    }

    public static int getWorkFre(Context ctx, String workFrekey, int defaultWorkfre) {
        return PreferencesUtils.getInt(ctx, workFrekey, defaultWorkfre);
    }

    public static void setWorkFre(Context ctx, String workFrekey, int workfre) {
        PreferencesUtils.putInt(ctx, workFrekey, workfre);
    }

    public static String getQRDevice(Context ctx) {
        return PreferencesUtils.getString(ctx, CURRENT_QR, DEFAULT_QR_DEVICE);
    }

    public static void setQRDevice(Context ctx, String device) {
        PreferencesUtils.putString(ctx, CURRENT_QR, device);
    }

}
