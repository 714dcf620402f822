/*
 * Converts between hex text and bytes and copies index ranges; getHexString and getBCDString build
 * on getData, so they all share its inclusive-end rule.
 */
package com.chinaums.umsswipe.utils;

/**
 * Hex and BCD helpers of the driver library; ranges are given as first and last index, both included.
 */
public class ByteUtils {

    /**
     * Lowercase digits, so output such as "0a" never contains capitals.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Reads hex text such as "e1 04 00 09 01 12ab"; spaces are skipped.
     */
    public static byte[] hexString2ByteArray(String hex) {
        // Only plain spaces are removed; a tab or newline reaches parseInt and throws
        // NumberFormatException.
        String digits = hex.replace(" ", "");
        // Integer division drops an odd trailing digit: "abc" gives one byte, 0xab.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so "ff" becomes the byte -1.
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byteArray2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift removes sign extension: for byte -1, (b >> 4) & 0x0F is 15,
            // giving "ff".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] getData(byte[] bytes, int from, int to) {
        // Both ends are included: from 2 to 4 copies 3 bytes, and to = from - 1 gives an empty
        // array. A smaller to gives a negative size, and the allocation throws
        // NegativeArraySizeException.
        byte[] data = new byte[to - from + 1];
        System.arraycopy(bytes, from, data, 0, data.length);
        return data;
    }

    public static String getHexString(byte[] bytes, int from, int to) {
        return byteArray2HexString(getData(bytes, from, to));
    }

    /**
     * BCD digits of the range, two to a byte.
     */
    public static String getBCDString(byte[] bytes, int from, int to) {
        // Each packed BCD byte holds two 4-bit digits, and its hex text is exactly those digits:
        // 0x12 gives "12".
        return getHexString(bytes, from, to);
    }
}
