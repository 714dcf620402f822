/*
 * Hashes the text's UTF-8 bytes with MD5 and hex-encodes them through ByteUtils2; any exception,
 * including null text, becomes an IllegalStateException.
 */
package com.chinaums.mposplugin;

import java.security.MessageDigest;

public class Md5Util {

    /**
     * UTF-8文本的MD5，小写十六进制
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return ByteUtils2.bytesToHex(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
