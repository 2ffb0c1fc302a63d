/*
 * Reports SDK version data and whether the SDK can run on the current platform. The compatibility
 * answer comes entirely from FunctionType.isCompatible, and the barcode and UHF probes return that
 * same value. Version values live in static fields, so every Version object handed out reports the
 * same numbers.
 */
package com.ralvivan.iot.support.openapi;

import com.ralvivan.iot.support.platform.FunctionType;

/**
 * Api相关信息静态接口
 *
 */
public final class ApiInfo {
    /**
     * 版本号
     *
     * @deprecated use {@link #getVersion()}
     */
    @Deprecated
    private final static float Ver = 2.7f;

    private ApiInfo() {
    }

    /**
     * @return SDK版本信息
     */
    public static Version getVersion() {
        return new Version();
    }

    /**
     * @return true:当前{@code API}能在当前{@code PDA-Platform}下运行<br>
     * false:当前{@code API}不能在当前{@code PDA-Platform}下运行<br>
     */
    public static boolean isPlatformCompatible() {
        return FunctionType.isCompatible();
    }

    /**
     * @return true 条码功能可能存在
     */
    static boolean mayBarcodeExits() {
        // Returns exactly what isPlatformCompatible returns; nothing else is checked, so true
        // means only that the platform check passed.
        if (!isPlatformCompatible()) return false;
        else return true;
    }

    /**
     * @return true RFID功能可能存在
     */
    static boolean mayUhfExits() {
        if (!isPlatformCompatible()) return false;
        else return true;
    }

    /**
     * 获取SDK版本号
     *
     * @deprecated use {@link #getVersion()}
     */
    @Deprecated
    public static float getVer() {
        // Returns the fixed float 2.7, which is kept apart from the numbers held in Version and
        // does not follow them.
        return Ver;
    }

    public final static class Version {
        /**
         * Static, so every Version instance reads these same values.
         */
        private static int major = 1;//主版本
        private static int minor = 2;//次版本
        private static int patch = 3;//修订版本
        private static int revision = 106;//版本号
        private static String suffix = "release";


        private Version() {
        }

        public int getMajor() {
            return major;
        }


        public int getMinor() {
            return minor;
        }

        public int getPatch() {
            return patch;
        }

        public int getReversion() {
            return revision;
        }

        public String getSuffix() {
            return suffix;
        }

        /**
         * Joins the fields with dots; with the current values this gives 1.2.3.106.release.
         */
        @Override
        public String toString() {
            //MAJOR.MINOR.PATCH.REVISION.SUFFIX
            return major
                    + "."
                    + minor
                    + "."
                    + patch
                    + "."
                    + revision
                    + "."
                    + suffix;
        }
    }
}
