/*
 * Carries one unpacked frame's type, number and data between the parser and the handlers, which
 * read the data back through getBytes.
 */
package com.dorsaza.bluetooth.comm.api;

import java.util.List;

/**
 * A message as FrameUtil packs and unpacks it: its frame type and data, the number of its frame
 * and whether that frame was the last (ETX) one.
 */
public class Message2 {
	private byte type;
	private List data;
	private int frameNumber;
	/**
	 * Defaults to true, so a message built without frame details counts as complete.
	 */
	private boolean lastFrame = true;

	/**
	 * Leaves the type at 0 and the data null.
	 */
	public Message2() {
	}

	public Message2(byte type, List data) {
		this.type = type;
		this.data = data;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public List getData() {
		return data;
	}

	public void setData(List data) {
		this.data = data;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public boolean isLastFrame() {
		return lastFrame;
	}

	public void setLastFrame(boolean lastFrame) {
		this.lastFrame = lastFrame;
	}

	/** The data as a byte array (empty when there is none). */
	public byte[] getBytes() {
		// Each call builds a new array; every list element must be a Byte, or a ClassCastException
		// is thrown.
		int size = data == null ? 0 : data.size();
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = ((Byte) data.get(i)).byteValue();
		}
		return bytes;
	}
}
