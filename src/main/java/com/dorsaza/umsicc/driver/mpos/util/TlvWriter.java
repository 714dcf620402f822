/*
 * Writes tag, one length byte and value to a stream; out.write(int) keeps only the low eight bits
 * of the length, so values must stay under 256 bytes.
 */
package com.dorsaza.umsicc.driver.mpos.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes items of one-byte tags and one-byte lengths.
 */
public class TlvWriter {

	/** The text's bytes (none for null). */
	public static void writeString(byte tag, String value, OutputStream out) throws IOException {
		// Uses the platform's default charset, not the GBK used elsewhere for reader text.
		write(tag, value == null ? new byte[0] : value.getBytes(), out);
	}

	/** Four bytes, big-endian. */
	public static void writeInt(byte tag, int value, OutputStream out) throws IOException {
		// writeInt(0x05, 300, out) writes 05 04 00 00 01 2C.
		write(tag, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value }, out);
	}

	private static void write(byte tag, byte[] value, OutputStream out) throws IOException {
		out.write(tag);
		out.write(value.length);
		out.write(value);
	}
}
