// Stand-in for the bank's key scheme of the test card readers: the base key loaded into the readers (the ME reader
// stand-in com.newland.me.MESeriesDriver) and shared with the payment front, which decrypts what the reader sends.
//
// Every encrypted item travels with a KSN (key serial number) of 10 bytes: the key set FFFF987654, one byte for the
// use (01 track data, 02 IC data, 03 PIN), a two-byte counter that the reader raises at each use, and 00 00. The
// drivers hand on only the first 8 bytes (16 hex digits), and the working key comes from those 8 bytes alone:
// key = 3DES(base key, ksn8) || 3DES(base key, ksn8 XOR FF..FF), used as two-key 3DES in ECB mode. Track 2 (its ASCII
// text, as on the stripe: PAN=YYMM...) and IC data (BER-TLV) are padded with ISO 9797-1 method 2 (80 then 00s) before
// encryption; a PIN block is an ISO 9564 format 0 block, encrypted as it is.
package cards;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReaderKeys {

    public static final int TRACK = 1;
    public static final int IC_DATA = 2;
    public static final int PIN = 3;

    private static final byte[] BASE_KEY = hex("0123456789ABCDEFFEDCBA9876543210");

    public static byte[] ksn(int use, int counter) {
        return hex(String.format("FFFF987654%02X%04X0000", use, counter));
    }

    public static byte[] encrypt(byte[] ksn, byte[] data) {
        return des(Cipher.ENCRYPT_MODE, workingKey(ksn), data);
    }

    public static byte[] decrypt(byte[] ksn, byte[] data) {
        return des(Cipher.DECRYPT_MODE, workingKey(ksn), data);
    }

    public static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    public static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (end > 0 && data[end] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    /** ISO 9564 format 0: 0, the PIN length, the PIN and F padding, XOR 0000 and the 12 PAN digits before the check digit. */
    public static byte[] pinBlock(String pin, String pan) {
        byte[] pinField = hex(String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF".substring(pin.length()));
        byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return pinField;
    }

    static byte[] workingKey(byte[] ksn) {
        byte[] left = Arrays.copyOf(ksn, 8);
        byte[] right = new byte[8];
        for (int i = 0; i < 8; i++) {
            right[i] = (byte) ~left[i];
        }
        byte[] key = Arrays.copyOf(des(Cipher.ENCRYPT_MODE, BASE_KEY, left), 16);
        System.arraycopy(des(Cipher.ENCRYPT_MODE, BASE_KEY, right), 0, key, 8, 8);
        return key;
    }

    /** Two-key 3DES in ECB mode over whole 8-byte blocks. */
    static byte[] des(int mode, byte[] key16, byte[] data) {
        try {
            byte[] key24 = Arrays.copyOf(key16, 24);
            System.arraycopy(key16, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("3DES failed: " + e.getMessage(), e);
        }
    }

    static byte[] hex(String s) {
        byte[] d = new byte[s.length() / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return d;
    }
}
