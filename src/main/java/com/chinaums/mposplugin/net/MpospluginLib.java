/*
 * Java front for the native "mposplugin" library. The static block loads the library when the
 * class initializes, and each public method forwards to a private native counterpart. Encrypt and
 * mac first pad their input through ByteUtils2.padToEightBytes. Decrypt passes its data through
 * unchanged, so no padding is removed on the Java side.
 */
package com.chinaums.mposplugin.net;

import com.chinaums.mposplugin.ByteUtils2;

public class MpospluginLib {

    static {
        // Runs once when the class is initialized, before any native method can be called. If the
        // library cannot be found, the class fails to initialize.
        System.loadLibrary("mposplugin");
    }

    public static byte[] genWKey(String masterKey) throws Exception {
        return _genWKey(masterKey);
    }

    public static byte[] genMKey(String iv) throws Exception {
        return _genMKey(iv);
    }

    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        // Padding is applied before encrypting, so the ciphertext covers the padded bytes and not
        // the caller's exact length.
        data = ByteUtils2.padToEightBytes(data);
        return _encrypt(data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        return _decrypt(data, key);
    }

    public static byte[] mac(byte[] data, byte[] key) throws Exception {
        data = ByteUtils2.padToEightBytes(data);
        return _mac(data, key);
    }

    public static byte[] rsa_encrypt(byte[] data, String module, String publicExponent, int type) throws Exception {
        // Input over 100 bytes is cut by ByteUtils2.splitIntoChunks. Each chunk is encrypted with
        // its own native call, and the results are joined in order. Exactly 100 bytes still takes
        // the single-call path.
        if (data.length > 100) { // 超过100字节时分块加密后再拼接
            byte[][] parts = ByteUtils2.splitIntoChunks(data);
            for (int i = 0; i < parts.length; i++) {
                parts[i] = _rsa_encrypt(parts[i], module, publicExponent, type);
            }
            return ByteUtils2.joinChunks(parts);
        } else {
            return _rsa_encrypt(data, module, publicExponent, type);
        }
    }

    private static native byte[] _genWKey(String masterKey) throws Exception;

    private static native byte[] _genMKey(String iv) throws Exception;

    private static native byte[] _encrypt(byte[] data, byte[] key) throws Exception;

    private static native byte[] _decrypt(byte[] data, byte[] key) throws Exception;

    private static native byte[] _mac(byte[] data, byte[] key) throws Exception;

    private static native byte[] _rsa_encrypt(byte[] data, String module, String publicExponent, int type) throws Exception;
}
