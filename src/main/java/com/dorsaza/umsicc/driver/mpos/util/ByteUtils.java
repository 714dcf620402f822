/*
 * Static helpers that turn the reader's bytes into numbers and text and back; hex output is upper
 * case, and inputs are read without change.
 */
package com.dorsaza.umsicc.driver.mpos.util;

import java.io.UnsupportedEncodingException;

/**
 * Conversions of the reader's data: big-endian numbers, hex and BCD text, GBK strings.
 */
public class ByteUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** The bytes as one big-endian number; 00 01 00 gives 256. */
	public static int toInt(byte[] data) {
		// Bytes beyond four shift the first ones out of the int; an empty array gives 0.
		int value = 0;
		for (byte b : data) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/** The two bytes at the offset as a big-endian number, such as a status word. */
	public static int toInt(byte[] data, int offset) {
		return toInt(data[offset], data[offset + 1]);
	}

	public static int toInt(byte high, byte low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	public static String toHexString(byte[] data) {
		return data == null ? "" : toHexString(data, 0, data.length);
	}

	public static String toHexString(byte[] data, int offset, int length) {
		StringBuilder text = new StringBuilder(length * 2);
		// offset and length must lie inside data; the high nibble comes first, so 0x5A gives "5A".
		for (int i = offset; i < offset + length; i++) {
			text.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return text.toString();
	}

	public static String byteArray2HexString(byte[] data) {
		return toHexString(data);
	}

	/** BCD digits as text; a padding F stays as "F". */
	public static String toBCDString(byte[] data) {
		return toHexString(data);
	}

	/** Digits as BCD, padded with F to whole bytes; "123" gives 12 3F. */
	public static byte[] toBCDDataBytes(String digits) {
		// Null digits throw; an odd count gets the F before conversion.
		return toByteArray(digits.length() % 2 == 0 ? digits : digits + "F");
	}

	public static byte[] toByteArray(String hex) {
		// Two characters make one byte; an odd last character is ignored, so "1A2" gives the
		// single byte 1A, and a non-hex pair throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/** GBK text, without the zero bytes and blanks that pad the reader's fields. */
	public static String getStr(byte[] data) throws UnsupportedEncodingException {
		// Trailing zero bytes are cut first, then trim removes blanks and control characters at
		// both ends: "AB" followed by 00 00 gives "AB".
		int end = data.length;
		while (end > 0 && data[end - 1] == 0) {
			end--;
		}
		return new String(data, 0, end, "GBK").trim();
	}

	/** Hex text for the logs; "null" for none. */
	public static String toString(byte[] data) {
		return data == null ? "null" : toHexString(data);
	}
}
