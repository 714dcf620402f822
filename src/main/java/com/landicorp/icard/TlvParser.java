/*
 * Encodes and decodes BER-style tag-length-value data. readTlv reads one tag with readTag, one
 * length with readLength and then the value, throwing TlvException on short input. parseTlvs
 * repeats readTlv until it throws and returns the entries read so far, keyed by hex tag.
 * encodeLength and encodeTlvs build the matching byte forms.
 */
package com.landicorp.icard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class TlvParser {
	private static final String LOG_TAG = "TLVUtils";

	public static byte[] encodeLength(int length) {
		// Short form: lengths 0 to 127 fit in one byte.
		if (length < 128) { // less than 128, one-byte length
			return new byte[] { (byte) length };
		} else { // multiple-bytes length
			byte[] rst;
			String hexLen = Integer.toHexString(length);
			if (hexLen.length() % 2 != 0) { // not even
				hexLen = "0" + hexLen;
			}

			byte[] b = ByteUtils2.hexStringToBytes(hexLen);

			rst = new byte[b.length + 1]; // 1: one byte length
			// Long form: 0x80 plus the count of length bytes, then the bytes big-endian; 300 gives
			// "12c", padded to "012c", so {0x82, 0x01, 0x2C}.
			rst[0] = (byte) (0x80 | b.length);
			System.arraycopy(b, 0, rst, 1, b.length);

			return rst;
		}
	}

	public static byte[] encodeTlvs(ArrayList<TlvObject> tlvObjectList) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (TlvObject obj : tlvObjectList) {
			try {
				// Objects are concatenated in list order; on an IOException that object is skipped
				// and the loop goes on.
				baos.write(obj.toBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return baos.toByteArray();
	}

	public static Hashtable parseTlvs(byte[] payload) {
		Hashtable tlvs = new Hashtable();
		if (null == payload) {
			return tlvs;
		}

		ByteArrayInputStream tlvStream = new ByteArrayInputStream(payload);
		// The loop ends only when readTlv throws, which is also the normal end once fewer than two
		// bytes remain.
		while (true) {
			try {
				TlvObject tlv = readTlv(tlvStream);
				// Keys are upper-case hex tags, so a repeated tag replaces the earlier entry.
				tlvs.put(ByteUtils2.bytesToHex(tlv.getTag()).toUpperCase(), tlv);
			} catch (TlvException e) {
				e.printStackTrace();
				return tlvs;
			}
		}

	}

	public static int readLength(ByteArrayInputStream tlvStream) throws TlvException {
		int value = tlvStream.read();

		if (-1 == value) {
			throw new TlvException("Error parsing LENGTH. Available bytes < 1 . Length=" + tlvStream.available());
		} else if (value > 0x7f && value != 0x80) {
			int length = value & 0x7f;
			value = 0;
			for (int i = 0; i < length; i++) {
				int nextValue = tlvStream.read();
				if (-1 == nextValue) {
					throw new TlvException("Error parsing LENGTH. LENGTH is incomplete.");
				}

				// E.g. 0x82 0x01 0x2C gives 300; more than four bytes can shift into a negative
				// int, which readTlv rejects.
				value = (value << 8) | nextValue;
			}

		}
		return value;
	}

	public static byte[] readTag(ByteArrayInputStream tlvStream) throws TlvException {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();

		if (tlvStream.available() < 1) {
			throw new TlvException("Error parsing TAG. Available bytes < 1 . Length=" + tlvStream.available());
		}

		byte nextValue = (byte) tlvStream.read();
		tag.write(nextValue);
		// Low five bits all set means the tag continues; bytes are then added while bit 8, as
		// ByteUtils2.isBitSet counts it, is set, e.g. 0x9F 0x02.
		if ((nextValue & 0x1f) == 0x1f) { // 检查第一个字节的最后五个bit位是否都为1,1f = 00011111
			do {
				int value = tlvStream.read();
				nextValue = (byte) value;
				if (-1 == value) {
					throw new TlvException("Error parsing TAG. TAG is incomplete.");
				}

				tag.write(nextValue);
			} while (ByteUtils2.isBitSet(nextValue, 8));
		}

		return tag.toByteArray();
	}

	public static TlvObject readTlv(ByteArrayInputStream tlvStream) throws TlvException {
		if (tlvStream.available() < 2) {
			throw new TlvException("Error parsing TLV. Available bytes < 2 . Length=" + tlvStream.available());
		}

		byte[] tag = readTag(tlvStream);
		// Marks the position after the tag so the raw length bytes can be reread after readLength
		// has measured them.
		tlvStream.mark(0);
		int oldCount = tlvStream.available();
		int length = readLength(tlvStream);
		int newCount = tlvStream.available();
		tlvStream.reset();
		byte[] byteLength = new byte[oldCount - newCount];
		// Keeps the length bytes as encoded, e.g. 0x82 0x01 0x2C, for TlvObject.
		tlvStream.read(byteLength, 0, byteLength.length);

		// The value must fit in the remaining bytes, so the read below fills data completely.
		if (length < 0 || length > tlvStream.available()) {
			throw new TlvException("Error parsing VALUE. Length=" + length + " Available bytes=" + tlvStream.available());
		}

		byte[] data = new byte[length];
		tlvStream.read(data, 0, data.length);

		TlvObject tlvObj = new TlvObject(tag, length, byteLength, data);
		return tlvObj;
	}
}
