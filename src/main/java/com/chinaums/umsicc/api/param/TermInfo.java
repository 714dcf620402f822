/*
 * Mutable holder of ten text fields, each with a getter and a setter, delivered by
 * EmvL1CmdListener.onGetTerminalInfo. Nothing is parsed or checked, and a field that is never set
 * stays null.
 */
package com.chinaums.umsicc.api.param;

/**
 * The reader's identity: serial numbers and versions of its hardware and software.
 */
public class TermInfo {

	/**
	 * hardwareSn and productSn are separate fields; neither is derived from the other, so a caller
	 * must choose the one it needs.
	 */
	private String hardwareSn;
	private String hardwareProductType;
	private String hardwareProductVer;
	private String productSn;
	/**
	 * pinPadSn is a third serial number, kept apart from the two above.
	 */
	private String pinPadSn;
	/**
	 * Software versions are split three ways (user, control and boot), and each is set on its own.
	 */
	private String softwareVerUser;
	private String softwareVerCtrl;
	private String softwareVerBoot;
	/**
	 * hardwareVer is separate from hardwareProductVer, and the two are set independently.
	 */
	private String hardwareVer;
	private String fileSysVer;

	public String getHardwareSn() {
		return hardwareSn;
	}

	public void setHardwareSn(String hardwareSn) {
		this.hardwareSn = hardwareSn;
	}

	public String getHardwareProductType() {
		return hardwareProductType;
	}

	public void setHardwareProductType(String hardwareProductType) {
		this.hardwareProductType = hardwareProductType;
	}

	public String getHardwareProductVer() {
		return hardwareProductVer;
	}

	public void setHardwareProductVer(String hardwareProductVer) {
		this.hardwareProductVer = hardwareProductVer;
	}

	public String getProductSn() {
		return productSn;
	}

	public void setProductSn(String productSn) {
		this.productSn = productSn;
	}

	public String getPinPadSn() {
		return pinPadSn;
	}

	public void setPinPadSn(String pinPadSn) {
		this.pinPadSn = pinPadSn;
	}

	public String getSoftwareVerUser() {
		return softwareVerUser;
	}

	public void setSoftwareVerUser(String softwareVerUser) {
		this.softwareVerUser = softwareVerUser;
	}

	public String getSoftwareVerCtrl() {
		return softwareVerCtrl;
	}

	public void setSoftwareVerCtrl(String softwareVerCtrl) {
		this.softwareVerCtrl = softwareVerCtrl;
	}

	public String getSoftwareVerBoot() {
		return softwareVerBoot;
	}

	public void setSoftwareVerBoot(String softwareVerBoot) {
		this.softwareVerBoot = softwareVerBoot;
	}

	public String getHardwareVer() {
		return hardwareVer;
	}

	public void setHardwareVer(String hardwareVer) {
		this.hardwareVer = hardwareVer;
	}

	public String getFileSysVer() {
		return fileSysVer;
	}

	public void setFileSysVer(String fileSysVer) {
		this.fileSysVer = fileSysVer;
	}
}
