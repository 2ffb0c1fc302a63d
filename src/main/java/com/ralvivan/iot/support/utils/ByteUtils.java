package com.ralvivan.iot.support.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte array and byte list helpers for frame parsing.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of the data, high byte first.
     */
    public static byte[] cyclicCheck(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits above 15 are never masked off. They only move further left and never reach
                // the low 16 bits, so the two result bytes are unaffected.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // For the ASCII bytes "123456789" this gives {0x29, 0xB1}; empty data gives {0xFF, 0xFF}.
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    /**
     * The first length bytes, or the whole array when it is shorter.
     */
    public static byte[] truncate(byte[] data, int length) {
        // A negative length throws NegativeArraySizeException.
        return Arrays.copyOf(data, Math.min(length, data.length));
    }

    public static byte[] toArray(List<Byte> list) {
        byte[] out = new byte[list.size()];
        for (int i = 0; i < out.length; i++) {
            // A null element throws NullPointerException on unboxing.
            out[i] = list.get(i);
        }
        return out;
    }

    public static List<Byte> toList(byte[] data) {
        List<Byte> out = new ArrayList<>(data.length);
        for (byte b : data) {
            out.add(b);
        }
        return out;
    }

    /**
     * Index of the first place where pattern starts in data, or -1.
     */
    public static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            // An empty pattern matches at 0, even in empty data.
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bytes from index from up to, not including, index to; the range is cut to the array.
     */
    public static byte[] subArray(byte[] data, int from, int to) {
        int start = Math.max(0, Math.min(from, data.length));
        int end = Math.max(start, Math.min(to, data.length));
        // For 5 bytes, (-2, 3) gives bytes 0..2 and (4, 2) gives an empty array; nothing throws.
        return Arrays.copyOfRange(data, start, end);
    }

    public static byte[] copyRange(List<Byte> list, int from, int to) {
        // Unlike subArray, bounds out of range throw IndexOutOfBoundsException instead of being
        // cut.
        return toArray(list.subList(from, to));
    }

    public static boolean isEqual(byte[] a, byte[] b) {
        // Two nulls are equal; null and an empty array are not.
        return Arrays.equals(a, b);
    }

    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // {0x0A, (byte) 0xFF} gives "0AFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
