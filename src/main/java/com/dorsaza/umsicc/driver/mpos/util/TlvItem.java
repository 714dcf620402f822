/*
 * Pairs a hex tag text with its raw value; the array is kept as given, so changes to it show
 * through getValue.
 */
package com.dorsaza.umsicc.driver.mpos.util;

/**
 * One tag, length, value item of the reader's data.
 */
public class TlvItem {

	private final String tag;
	private final byte[] value;

	public TlvItem(String tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	/** The tag as hex text, such as "FF4E". */
	public String getTag() {
		return tag;
	}

	public byte[] getValue() {
		return value;
	}
}
