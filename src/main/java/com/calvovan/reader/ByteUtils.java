/*
 * Delegates hex-string parsing to BaseUtil.getHexByteArray.
 */
package com.calvovan.reader;

import com.calvovan.readerapi.base.BaseUtil;

public class ByteUtils {

    public static byte[] hexStringToBytes(String hex) {
        return BaseUtil.getHexByteArray(hex);
    }
}
