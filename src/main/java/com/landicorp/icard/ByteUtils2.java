package com.landicorp.icard;

/**
 * Byte helpers of the card frames and TLVs.
 */
public class ByteUtils2 extends HexUtils {

	public static byte[] hexStringToBytes(String hex) {
		return HexUtils.hexToBytes(hex);
	}

	/**
	 * XOR of len bytes from off.
	 */
	public static byte lrc(byte[] bytes, int off, int len) {
		byte lrc = 0;
		for (int i = off; i < off + len; i++) {
			lrc ^= bytes[i];
		}
		return lrc;
	}

	/**
	 * bit counts from 1, the lowest.
	 */
	public static boolean isBitSet(byte b, int bit) {
		return (b & (1 << (bit - 1))) != 0;
	}
}
