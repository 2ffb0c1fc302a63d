/*
 * Holds constants for the key-manager module: a debug switch set to true, level 1, version name
 * 1.0, the debug build type, a package name and build number 7172.
 */
package com.ralvivan.support.keymanager.config;

public final class KeyManagerConfig {

    public final static boolean DEBUG_ENABLED = true;

    /*======================================= 版本信息 ==========================================*/

    public final static int
            LEVEL_ONE = 1;

    public final static String
            VERSION_NAME = "1.0",
            BUILD_TYPE_DEBUG = "debug",
            PACKAGE_NAME = "com.ralvivan.support.iot.baselibrary.pkg.function.keymanager",
            AUTHOR = "sampleuser";

    public final static int
            BUILD_NUMBER = 7172;
}
