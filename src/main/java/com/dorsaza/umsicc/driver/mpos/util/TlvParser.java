package com.dorsaza.umsicc.driver.mpos.util;

import java.util.Hashtable;

/**
 * Splits the reader's data into BER-TLV items (one level): a tag whose first byte ends in 1F
 * goes on while its bytes have bit 8 set; a length of 81 or 82 is followed by one or two length
 * bytes. Parsing stops at data that does not fit.
 */
public class TlvParser {

	/** The items by their tag in hex; empty for no data. */
	public static Hashtable<String, TlvItem> parse(byte[] data) {
		Hashtable<String, TlvItem> items = new Hashtable<String, TlvItem>();
		if (data == null) {
			return items;
		}
		int i = 0;
		while (i < data.length) {
			int tagStart = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i] & 0x80) != 0) {
					i++;
				}
				i++;
			}
			if (i >= data.length) {
				break;
			}
			String tag = ByteUtils.toHexString(data, tagStart, i - tagStart);
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int count = length - 0x80;
				length = 0;
				for (int k = 0; k < count && i < data.length; k++) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			if (length > data.length - i) {
				break;
			}
			byte[] value = new byte[length];
			System.arraycopy(data, i, value, 0, length);
			i += length;
			items.put(tag, new TlvItem(tag, value));
		}
		return items;
	}
}
