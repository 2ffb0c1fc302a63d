/*
 * Holds compile-time constants for the base library: -1 as a no-value marker, level numbers 1 to
 * 3, build-type and package strings, build number 7326, revision 106 and a debug switch set to
 * true.
 */
package com.ralvivan.support.baseconfig;

public final class BaseConfig {

    //====================================版本信息begin====================================

    public final static int
            NO_VALUE = -1;

    public final static int
            LEVEL_ONE = 1,
            LEVEL_TWO = 2,
            LEVEL_THREE = 3;

    public final static String
            BUILD_TYPE_RELEASE = "release",
            BUILD_TYPE_DEBUG = "debug",
            EMPTY_STRING = "",
            PACKAGE_NAME = "com.ralvivan.support.iot.baselibrary.pkg.commonbase",
            AUTHOR = "sampleuser";

    /**
     * REVISION 106 equals the revision that ApiInfo.Version reports.
     */
    public final static int
            BUILD_NUMBER = 7326,
            REVISION = 106;

    //====================================版本信息end====================================
    /**
     * Debug开关
     */
    public final static boolean DEBUG_ENABLED = true;
}
