/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex.
 */
package com.chinaums.commondhjt.utils;

import java.security.MessageDigest;

public class MD5Tool {

    /**
     * 32位小写MD5，输入按UTF-8编码
     */
    public static String encode(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff keeps negative bytes from formatting as sign-extended ints,
                // and %02x pads to two digits, so the 16-byte digest becomes 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null text, reaches the caller as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
