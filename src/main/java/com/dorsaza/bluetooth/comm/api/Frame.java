/*
 * Holds the fields of one outgoing frame and writes them in wire order. The caller fills every
 * field, including the LRC and length, before calling toBytes. Data and padding are raw lists that
 * must hold Byte elements.
 */
package com.dorsaza.bluetooth.comm.api;

import java.util.List;

/**
 * One frame on the wire: STX, type, frame number (2 bytes), data length (2 bytes), data, LRC,
 * ETX (or ETB when more frames of the message follow), then the padding, if any.
 */
public class Frame {
	private byte stx;
	private byte type;
	private int frameNumber;
	/**
	 * The header's length bytes come from this field, not from data.size(), so the two must be set
	 * to agree.
	 */
	private short length;
	private List data;
	private byte lrc;
	private byte etx;
	private List padding;

	public byte getStx() {
		return stx;
	}

	public void setStx(byte stx) {
		this.stx = stx;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public short getLength() {
		return length;
	}

	public void setLength(short length) {
		this.length = length;
	}

	public List getData() {
		return data;
	}

	public void setData(List data) {
		this.data = data;
	}

	public byte getLrc() {
		return lrc;
	}

	public void setLrc(byte lrc) {
		this.lrc = lrc;
	}

	public byte getEtx() {
		return etx;
	}

	public void setEtx(byte etx) {
		this.etx = etx;
	}

	public List getPadding() {
		return padding;
	}

	public void setPadding(List padding) {
		this.padding = padding;
	}

	/** The bytes to write: the frame, then the padding. */
	public byte[] toBytes() {
		// A null data or padding list counts as empty.
		int dataSize = data == null ? 0 : data.size();
		int paddingSize = padding == null ? 0 : padding.size();
		// Eight fixed bytes: STX, type, two frame-number bytes, two length bytes, LRC and ETX.
		byte[] bytes = new byte[8 + dataSize + paddingSize];
		int i = 0;
		bytes[i++] = stx;
		bytes[i++] = type;
		// Big-endian, low 16 bits only; frameNumber 0x0102 gives 0x01 then 0x02.
		bytes[i++] = (byte) ((frameNumber >> 8) & 0xFF);
		bytes[i++] = (byte) (frameNumber & 0xFF);
		bytes[i++] = (byte) ((length >> 8) & 0xFF);
		bytes[i++] = (byte) (length & 0xFF);
		for (int k = 0; k < dataSize; k++) {
			// A list element that is not a Byte throws ClassCastException.
			bytes[i++] = ((Byte) data.get(k)).byteValue();
		}
		bytes[i++] = lrc;
		bytes[i++] = etx;
		for (int k = 0; k < paddingSize; k++) {
			bytes[i++] = ((Byte) padding.get(k)).byteValue();
		}
		return bytes;
	}
}
