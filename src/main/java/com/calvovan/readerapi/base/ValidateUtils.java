/*
 * Checks a tag's TID for a fixed three-character sign; Device.onTagReadedEvent uses it to filter
 * tags when label validation is on.
 */
package com.calvovan.readerapi.base;

import android.text.TextUtils;

public class ValidateUtils {
    private final static String KLW_SIGN = "01D";
    public static boolean ValidateCalvovanTidSign(String tidString){
        if(TextUtils.isEmpty(tidString)){
            return false;
        }
        String tidSign = "";
        // Compares characters 2 to 4, so "AA01D000" gives "01D" and passes. A TID shorter than 8
        // characters leaves tidSign empty and always fails.
        if(tidString.length() >= 8){
            tidSign = tidString.substring(2,5);
        }

        if(tidSign.equals(KLW_SIGN)){
            return true;
        }
        return false;
    }
}
