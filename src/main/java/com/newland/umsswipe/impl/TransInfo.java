/*
 * Plain holder for one decoded transaction: terminal number, amount, type label and formatted
 * time.
 */
package com.newland.umsswipe.impl;

public class TransInfo {
	
	//终端号
	private String trmn;
	//交易金额
	private int anmout;
	//交易类型
	private String type;
	//交易时间
	private String time;
	
	
	
	
	public String getTrmn() {
		return trmn;
	}
	public void setTrmn(String trmn) {
		this.trmn = trmn;
	}
	@Override
	public String toString() {
		return "TransInfo [trmn=" + trmn + ", anmout=" + anmout + ", type="
				+ type + ", time=" + time + "]";
	}
	public int getAnmout() {
		return anmout;
	}
	public void setAnmout(int anmout) {
		this.anmout = anmout;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	
	
	
}
