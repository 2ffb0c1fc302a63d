/*
 * Groups string identifiers as public constants: model names, QR variants of several of them in
 * the nested QRDevice class, and key strings with suffixes such as POWER, WORK_FRE, QVALUE and
 * SESSION. Nothing here is computed; callers compare or look up these exact strings, so a hyphen
 * and an underscore in a value are different characters.
 */
package com.calvovan.readerapi.base;

public class Constant {
    /**
     * The four values keep this declaration order, so ordinal gives 0 for USER through 3 for
     * RESERVE.
     */
    public enum Profile {USER, TID, EPC, RESERVE};
    public static final String KLWUHSK = "KLWUHSK";
    public static final String KLWUUHK71V164BSP = "KLW-UHK71V164BSP";
    public static final String KLWUUHK71V164BSPQR =   "KLW-UHK71V164BSP_QR";
    public static final String KLWUUHK71V164BSP_B =   "KLW-UHK71V164BSP_B";
    public static final String KLWUH56YBX =   "KLW-UH56YBX";

    public static final String KLW_UH55EC2 = "KLW-UH55EC2";
    public static final String KLW_UH55EY1 = "KLW-UH55EY1";
    public static final String KLW_UH55EY1_RR = "KLW_UH55EY1_RR";
    public static final String KLW_UH55EX1 = "KLW-UH55EX1";
    public static final String KLW_UH45EX1 = "KLW-UH45EX1";

    /**
     * Its value ends in LX1 while the name ends in XL1; matching goes by the value.
     */
    public static final String KLW_UH55XL1 = "KLW-UH55LX1";
    public static final String KLW_UH55EH2 = "KLW-UH55EH2";

    public static final String KLW_UH55EH3 = "KLW-UH55EH3";
    public static final String KLW_UH55EH3_1 = "KLW-UH55EH3-1";
    public static final String KLW_UR01PAN = "KLW-UR01PAN";
    public static final String KLW_UR04PI1 = "KLW-UR04PI1";
    public static final String KLW_UT55KM2 = "KLW_UT55KM2";
    public static final String KLW_UT05MS1 = "KLW_UT05MS1";
    /**
     * The value repeats the KLW prefix as KLW-KLW_UT05MS2, and any comparison must use that exact
     * string.
     */
    public static final String KLW_UT05MS2 = "KLW-KLW_UT05MS2";
    public static final String KLW_UF04EG01 = "KLW-UF04EG01";

    /**
     * Each value appends -QR to a model string, though the separator before the model number
     * differs between entries, as in KLW_UH55EH3-QR.
     */
    public static class QRDevice {
        public static final String QR_KLW_UH55EC2 = "KLW-UH55EC2-QR";
        public static final String QR_KLW_UH55EY1 = "KLW-UH55EY1-QR";
        public static final String QR_KLW_UH55EX1 = "KLW-UH55EX1-QR";
        public static final String QR_KLW_UH55EH3 = "KLW_UH55EH3-QR";
        public static final String QR_KLW_UT55KM2 = "KLW_UT55KM2-QR";
        public static final String QR_KLW_UT05MS1 = "KLW_UT05MS1-QR";
    }

    public static final String KLW_UH55ES6_POWER = "KLW_UH55ES6_POWER";
    public static final String KLW_UH55EH3_POWER = "KLW_UH55EH3_POWER";
    public static final String KLW_UH55EH3_WORK_FRE = "KLW_UH55EH3_WORK_FRE";
    public static final String KLW_UH55EH3_QVALUE = "KLW_UH55EH3_QVALUE";
    public static final String KLW_UH55EH3_SESSION = "KLW_UH55EH3_SESSION";


    public static final String KLWUH55EX1_POWER = "KLW-UH55EX1POWER";
    public static final String KLWUH55EC2_WORK_FRE = "KLWUH55EC2_WORK_FRE";
    public static final String KLWUH55EC2_QVALUE = "KLWUH55EC2_QVALUE";
    public static final String KLWUH55EC2_SESSION = "KLWUH55EC2_SESSION";

    public static final String KLWUUHK71V164BSP_POWER = "KLW-UHK71V164BSPPOWER";

    /**
     * Shares its value with KLWUH55EX1_POWER, so both constants name the same key.
     */
    public static final String KLWUH55ED1_POWER = "KLW-UH55EX1POWER";
    public static final String KLWUH55EH2_POWER = "KLW-UH55EH2POWER";

    public static final String KLWUHSK_POWER = "KLWUHSKPOWER";

    public static final String KLWUHKSBT1 = "KLWUHKSBT1";
    public static final String KLWUHKSBT1_POWER = "KLWUHKSBT1_POWER";
    public static final String KLWUHKSBT1_WORK_FRE = "KLWUHKSBT1_WORK_FRE";
    public static final String KLWUHKSBT1_SESSION = "KLWUHKSBT1_SESSION";
    public static final String KLWUHKSBT1_QVALUE = "KLWUHKSBT1_QVALUE";
 }
