package com.ralvivan.support.openapi;

import com.ralvivan.iot.support.platform.FunctionType;

public final class ApiInfo {

    /**
     * Api版本号
     */
    @Deprecated
    private final static float Ver = 2.7f;

    /**
     * Private and empty, so the class is used only through its static methods.
     */
    private ApiInfo() {

    }

    /**
     * 获取Api的版本号
     */
    @SuppressWarnings("WeakerAccess")
    public static Version getVersion() {
        // Each call builds a new Version, but its numbers live in static fields, so all instances
        // report the same values.
        return new Version();
    }

    /**
     * 检查当前硬件平台是否适用当前软件版本<br/>
     * <br/>
     * ps:调用者可以选在合适的时机进行此项软件兼容检查
     *
     * @return 当前硬件是否适用当前软件版本，若返回false，则调用者应当立即停止继续使用此软件
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isPlatformCompatible() {
        return FunctionType.isCompatible();
    }

    /**
     * Returns exactly the platform compatibility result; nothing barcode-specific is checked.
     */
    static boolean mayBarcodeExits() {
        if (!isPlatformCompatible()) {
            return false;
        } else return true;
    }

    /**
     * Like mayBarcodeExits, the result always equals isPlatformCompatible().
     */
    static boolean mayUhfExits() {
        if (!isPlatformCompatible()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * <p>Api版本号
     */
    @SuppressWarnings("WeakerAccess")
    @Deprecated
    public static float getVer() {
        // Returns the fixed float 2.7f, which is not derived from the Version fields.
        return Ver;
    }

    /**
     * <p>版本号是以点号间隔的数字阵列，如1.0.1.0</p>
     * <p>
     * <p>主版本号 小版本号 子版本号 编译号 定制版本号</p>
     * <p>
     * <p>主版本号: 区别表明其{@link #getMajor()} API接口已改变</p>
     * <p>
     * <p>小版本号: 区别表明其{@link #getMinor()} API接口可能适用但未经测试</p>
     * <p>
     * <p>子版本号: 区别表明其{@link #getPatch()} API接口向后兼容</p>
     * <p>
     * <p>编译号:   变强修改时被增加</p>
     * <p>
     * <p>定制版本号:   后缀等标示</p>
     */
    public final static class Version {

        private static int
                major = 1,//主版本号
                minor = 2,//小版本号
                patch = 3,//补丁版本号
                revision = 106;//编译号

        private Version() {
        }

        private static String suffix = "release";//后缀等标示

        /**
         * 主版本号
         */
        @SuppressWarnings("WeakerAccess")
        public int getMajor() {
            return major;
        }

        /**
         * 小版本号
         */
        @SuppressWarnings("WeakerAccess")
        public int getMinor() {
            return minor;
        }

        /**
         * 修正版本号
         */
        @SuppressWarnings("WeakerAccess")
        public int getPatch() {
            return patch;
        }

        /**
         * 编译号
         */
        @SuppressWarnings("WeakerAccess")
        public int getReversion() {
            return revision;
        }

        /**
         * 后缀等标示
         */
        @SuppressWarnings("WeakerAccess")
        public String getSuffix() {
            return suffix;
        }

        @Override
        public String toString() {
            // this.major and the others read static fields, so every instance prints the same
            // string: 1.2.3.106.release.
            return this.major + "." + this.minor + "." + this.patch + "." + this.revision + "." + this.suffix;
        }
    }
}
