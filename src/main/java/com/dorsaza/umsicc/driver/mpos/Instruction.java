/*
 * Holds one reader command as a final code and data array; only the low 16 bits of the code reach
 * the bytes.
 */
package com.dorsaza.umsicc.driver.mpos;

/**
 * One command to the reader: its two-byte code and its data, sent as code then data in one data
 * message of the link.
 */
public class Instruction {

	private final int code;
	private final byte[] data;

	public Instruction(int code, byte[] data) {
		this.code = code;
		// Null becomes an empty array, so toBytes never meets null.
		this.data = data == null ? new byte[0] : data;
	}

	public int getCode() {
		return code;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] toBytes() {
		byte[] bytes = new byte[data.length + 2];
		// The high byte goes first: code 0x1A01 with data 05 gives 1A 01 05.
		bytes[0] = (byte) (code >> 8);
		bytes[1] = (byte) code;
		System.arraycopy(data, 0, bytes, 2, data.length);
		return bytes;
	}
}
