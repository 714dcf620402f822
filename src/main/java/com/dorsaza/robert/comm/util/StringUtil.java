/*
 * Converts byte arrays to hex text and 16-bit samples to little-endian bytes, for use in the logs.
 */
package com.dorsaza.robert.comm.util;

/**
 * Hex text and sample conversions for the logs.
 */
public class StringUtil {

	/** Hex text of the bytes, with a space between bytes when spaced is set. */
	public static String byte2HexStr(byte[] data, boolean spaced) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (spaced && i > 0) {
				sb.append(' ');
			}
			// Masking keeps negative bytes at two digits: byte -1 prints as FF, not FFFFFFFF.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/** 16-bit PCM samples as little-endian bytes. */
	public static byte[] shortArrayToByteArray(short[] samples) {
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) (samples[i] & 0xFF);
			// Low byte first: sample 0x1234 becomes bytes 34 12.
			bytes[2 * i + 1] = (byte) ((samples[i] >> 8) & 0xFF);
		}
		return bytes;
	}
}
