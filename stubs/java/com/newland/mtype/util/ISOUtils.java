// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): byte, hex and BCD helpers.
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;

public class ISOUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String hexString(byte[] b) {
        return hexString(b, 0, b.length);
    }

    public static String hexString(byte[] b, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] hex2byte(String s) {
        byte[] d = new byte[s.length() / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) | Character.digit(s.charAt(2 * i + 1), 16));
        }
        return d;
    }

    /**
     * Packs the digits two to a byte; an odd count gets a 0 nibble on the left (padLeft) or the right.
     */
    public static byte[] str2bcd(String s, boolean padLeft) {
        String digits = s.length() % 2 == 0 ? s : (padLeft ? "0" + s : s + "0");
        byte[] d = new byte[digits.length() / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) ((Character.digit(digits.charAt(2 * i), 16) << 4) | Character.digit(digits.charAt(2 * i + 1), 16));
        }
        return d;
    }

    public static int bytesToInt(byte[] b, int offset, int len, boolean bigEndian) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            int shift = bigEndian ? (len - 1 - i) * 8 : i * 8;
            v |= (b[offset + i] & 0xFF) << shift;
        }
        return v;
    }

    public static byte[] intToBytes(int v, boolean bigEndian) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int shift = bigEndian ? (3 - i) * 8 : i * 8;
            b[i] = (byte) (v >> shift);
        }
        return b;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] d = new byte[a.length + b.length];
        System.arraycopy(a, 0, d, 0, a.length);
        System.arraycopy(b, 0, d, a.length, b.length);
        return d;
    }

    public static TLVPackage newTlvPackage() {
        return new TLVPackage();
    }

    public static String padleft(String s, int len, char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

    public static String padright(String s, int len, char c) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** The value as digits, len of them, packed two to a byte. */
    public static byte[] intToBCD(int value, int len, boolean padLeft) {
        return str2bcd(padleft(String.valueOf(value), len, '0'), padLeft);
    }

    public static long bcdToInt(byte[] b, int offset, int len, boolean padLeft) {
        return Long.parseLong(hexString(b, offset, (len + 1) / 2));
    }
}
