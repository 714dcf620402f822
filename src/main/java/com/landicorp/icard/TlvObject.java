package com.landicorp.icard;

/**
 * One BER-TLV: its tag, its length as a number and as encoded, and its value.
 */
public class TlvObject {
	private final byte[] tag;
	private final int length;
	private final byte[] lengthBytes;
	private final byte[] value;

	public TlvObject(byte[] tag, int length, byte[] lengthBytes, byte[] value) {
		this.tag = tag;
		this.length = length;
		this.lengthBytes = lengthBytes;
		this.value = value;
	}

	public byte[] getTag() {
		return tag;
	}

	public byte[] getValue() {
		return value;
	}

	public byte[] toBytes() {
		byte[] out = new byte[tag.length + lengthBytes.length + value.length];
		System.arraycopy(tag, 0, out, 0, tag.length);
		System.arraycopy(lengthBytes, 0, out, tag.length, lengthBytes.length);
		System.arraycopy(value, 0, out, tag.length + lengthBytes.length, value.length);
		return out;
	}
}
