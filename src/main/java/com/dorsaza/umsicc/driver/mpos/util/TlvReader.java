/*
 * Walks the data item by item, keeping the read position and the last tag between calls; call
 * readNextValue until it returns null and read getTag after each value.
 */
package com.dorsaza.umsicc.driver.mpos.util;

/**
 * Reads items of fixed-size tags and lengths (big-endian) one after another.
 */
public class TlvReader {

	private final int tagLength;
	private final int lengthLength;
	private final byte[] data;
	private int position;
	private byte[] tag;

	public TlvReader(int tagLength, int lengthLength, byte[] data) {
		this.tagLength = tagLength;
		this.lengthLength = lengthLength;
		this.data = data;
	}

	/** The next item's value, its tag then in getTag(); null at the end or at a cut item. */
	public byte[] readNextValue() {
		// Null data, or too few bytes left for a tag and a length, ends the walk.
		if (data == null || position + tagLength + lengthLength > data.length) {
			return null;
		}
		tag = new byte[tagLength];
		System.arraycopy(data, position, tag, 0, tagLength);
		position += tagLength;
		int length = 0;
		for (int i = 0; i < lengthLength; i++) {
			length = (length << 8) | (data[position++] & 0xFF);
		}
		// When the length runs past the end, null comes back, but the position and tag have
		// already moved past that item's header.
		if (length > data.length - position) {
			return null;
		}
		byte[] value = new byte[length];
		System.arraycopy(data, position, value, 0, length);
		position += length;
		// With two-byte tags and one-byte lengths, FF 4E 02 AA BB gives AA BB with tag FF 4E and
		// leaves the position at 5.
		return value;
	}

	public byte[] getTag() {
		return tag;
	}
}
