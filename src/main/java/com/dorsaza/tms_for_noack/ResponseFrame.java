/*
 * Holds a response frame's command type, a count, a boolean flag and an optional data list. The
 * two-argument constructor drops the data for ACK and NAK. The no-argument one defaults to ACK
 * with no data. count and flag start as 0 and false.
 */
package com.dorsaza.tms_for_noack;

import java.util.List;

/**
 * 协议帧
 */
public class ResponseFrame {
	private byte type;
	private int count;
	private boolean flag;
	private List data;
	
	public ResponseFrame() {
		type = CommandCode.ACK;
		data = null;
	}
	
	/**
	 * ACK 与 NAK 帧不带数据
	 */
	public ResponseFrame(byte type, List data) {
		this.type = type;
		// Any list passed with ACK or NAK is discarded; setData afterwards can still attach data
		// to any type.
		if (this.type == CommandCode.ACK ||
				this.type == CommandCode.NAK) {
			this.data = null;
		} else {
			this.data = data;
		}
	}
	
	public byte getType() {
		return type;
	}
	
	public void setType(byte type) {
		this.type = type;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setData(List data) {
		this.data = data;
	}
	
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	
	public List getData() {
		return this.data;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public boolean isFlag() {
		return this.flag;
	}
}
