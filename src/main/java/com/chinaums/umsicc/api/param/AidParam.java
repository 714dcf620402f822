/*
 * Mutable holder for one application entry that checks nothing it is given; toString yields only
 * the AID, so a list of these prints as a list of AIDs.
 */
package com.chinaums.umsicc.api.param;

/**
 * One EMV application the reader supports: its AID, its parameter data (hex) and its priority.
 */
public class AidParam {

	private String aid;
	private String aidContent;
	/**
	 * The priority is a signed byte, so a set value of (byte) 200 reads back from getAidPriority
	 * as -56.
	 */
	private byte aidPriority;

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getAidContent() {
		return aidContent;
	}

	public void setAidContent(String aidContent) {
		this.aidContent = aidContent;
	}

	public byte getAidPriority() {
		return aidPriority;
	}

	public void setAidPriority(byte aidPriority) {
		this.aidPriority = aidPriority;
	}

	/** The AID (hex). */
	@Override
	public String toString() {
		return aid;
	}
}
