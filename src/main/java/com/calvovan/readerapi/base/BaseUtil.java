package com.calvovan.readerapi.base;

/**
 * Hex helpers shared by the reader drivers.
 */
public class BaseUtil {

    /**
     * "0A1B" gives {0x0A, 0x1B}; an odd trailing character is dropped.
     */
    public static byte[] getHexByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case hex with the bytes separated by spaces; no reply (null) gives "".
     */
    public static String ByteArrayToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null) {
            return "";
        }
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Upper-case hex, no separators.
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
