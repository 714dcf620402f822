/*
 * Splits one answer array by position alone: the last two bytes are SW1 SW2 and everything before
 * them is data. The array is kept as given, and getBytes and getStatusBytes return it itself.
 */
package com.dorsaza.umsicc.driver.mpos;

/**
 * The reader's answer to an instruction: its data, then the status word SW1 SW2 (90 00 is
 * success).
 */
public class MposResponse {

	private final byte[] bytes;

	public MposResponse(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The whole answer, status word included. */
	public byte[] getBytes() {
		return bytes;
	}

	/** The length of the data before the status word. */
	public int getLength() {
		// Answers under two bytes give 0, so getData is empty; the answer 41 90 00 gives length 1,
		// data 41 and SW1 0x90.
		return Math.max(bytes.length - 2, 0);
	}

	public byte[] getData() {
		byte[] data = new byte[getLength()];
		System.arraycopy(bytes, 0, data, 0, data.length);
		return data;
	}

	public byte[] getStatusBytes() {
		return bytes;
	}

	/** Where the status word starts in getStatusBytes(). */
	public int getStatusOffset() {
		return getLength();
	}

	public byte getSw1() {
		return bytes[getLength()];
	}

	public byte getSw2() {
		return bytes[getLength() + 1];
	}
}
