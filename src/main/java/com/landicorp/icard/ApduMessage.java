package com.landicorp.icard;

/**
 * The data of a gas-card reply frame: the frame message byte, the data from offset, then the two
 * status-word bytes (none when statusWord is -1).
 */
public class ApduMessage {

	public static byte[] build(ApduStatus status, byte[] data, int offset, FrameMessage message) {
		return build(status.statusWord, data, offset, message);
	}

	public static byte[] build(int statusWord, byte[] data, int offset, FrameMessage message) {
		int dataLen = data == null ? 0 : data.length - offset;
		byte[] out = new byte[1 + dataLen + (statusWord == -1 ? 0 : 2)];
		out[0] = (byte) message.code;
		if (dataLen > 0) {
			System.arraycopy(data, offset, out, 1, dataLen);
		}
		if (statusWord != -1) {
			out[1 + dataLen] = (byte) (statusWord >> 8);
			out[2 + dataLen] = (byte) statusWord;
		}
		return out;
	}
}
