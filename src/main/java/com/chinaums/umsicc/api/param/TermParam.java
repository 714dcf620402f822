/*
 * Mutable holder of the terminal parameter set delivered by EmvL1CmdListener.onGetTerminalParam.
 * Text fields start null and int fields start 0, and no setter checks a range or format, so a 0
 * cannot be told apart from a value that was never filled in. Flags such as printer support and
 * the encryption settings are ints, not booleans, and they hold whatever value was set.
 */
package com.chinaums.umsicc.api.param;

/**
 * The terminal parameters the reader keeps: merchant and terminal numbers, batch and serial numbers, key ids, hosts and flags.
 */
public class TermParam {

	/**
	 * terminalProvider, contactNo and bussinessName are free text, stored unchanged.
	 */
	private String terminalProvider;
	private String contactNo;
	/**
	 * terminalNo is independent of sn and serialNo below; the three fields are set separately.
	 */
	private String terminalNo;
	private String bussinessName;
	/**
	 * batchNo and serialNo are text, so leading zeros, as in "000001", survive.
	 */
	private String batchNo;
	private String serialNo;
	/**
	 * Key and record ids are plain ints; nothing here ties them to slots in the reader or limits
	 * their range.
	 */
	private int masterKeyId;
	/**
	 * Transaction host, with the address as text and the port as an int. setPort accepts any int,
	 * so a value outside 0 to 65535 is stored as given.
	 */
	private String ip;
	private int port;
	/**
	 * maxTranNum and returnsLimits are limits stored as ints, with no check that they are
	 * positive.
	 */
	private int maxTranNum;
	private int returnsLimits;
	private int signInId;
	private int impactId;
	private int workKeyId;
	private int publicKeyId;
	/**
	 * icParam through settlementFlag are int switches and settings, kept exactly as set.
	 */
	private int icParam;
	private int flowFull;
	private int mesgEncrypt;
	/**
	 * tpdu is kept as text, not as bytes.
	 */
	private String tpdu;
	private int sendScript;
	private int settlementFlag;
	/**
	 * sslCertId and tmsKeyId are further id slots, stored the same way as the key ids above.
	 */
	private int sslCertId;
	private int tmsKeyId;
	/**
	 * sn is a second serial field beside serialNo; the two are set separately and nothing keeps
	 * them equal.
	 */
	private String sn;
	private String terminalType;
	/**
	 * Two more hosts, TMS and LBS, each an address string with an int port, stored the same way as
	 * ip and port.
	 */
	private String tmsIp;
	private int tmsPort;
	private String lbsIp;
	private int lbsPort;
	/**
	 * isSupportPrinter is an int flag, so callers compare it with a number rather than test it as
	 * a boolean.
	 */
	private int isSupportPrinter;
	/**
	 * printPageNum has no lower bound here; 0 or a negative value is stored as set.
	 */
	private int printPageNum;
	/**
	 * trackEncrypt and tmsEncrypt are int flags, like mesgEncrypt.
	 */
	private int trackEncrypt;
	private int tmsEncrypt;
	/**
	 * otherInfo is catch-all text; this class imposes no structure on it.
	 */
	private String otherInfo;

	public String getTerminalProvider() {
		return terminalProvider;
	}

	public void setTerminalProvider(String terminalProvider) {
		this.terminalProvider = terminalProvider;
	}

	public String getContactNo() {
		return contactNo;
	}

	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getBussinessName() {
		return bussinessName;
	}

	public void setBussinessName(String bussinessName) {
		this.bussinessName = bussinessName;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public int getMasterKeyId() {
		return masterKeyId;
	}

	public void setMasterKeyId(int masterKeyId) {
		this.masterKeyId = masterKeyId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMaxTranNum() {
		return maxTranNum;
	}

	public void setMaxTranNum(int maxTranNum) {
		this.maxTranNum = maxTranNum;
	}

	public int getReturnsLimits() {
		return returnsLimits;
	}

	public void setReturnsLimits(int returnsLimits) {
		this.returnsLimits = returnsLimits;
	}

	public int getSignInId() {
		return signInId;
	}

	public void setSignInId(int signInId) {
		this.signInId = signInId;
	}

	public int getImpactId() {
		return impactId;
	}

	public void setImpactId(int impactId) {
		this.impactId = impactId;
	}

	public int getWorkKeyId() {
		return workKeyId;
	}

	public void setWorkKeyId(int workKeyId) {
		this.workKeyId = workKeyId;
	}

	public int getPublicKeyId() {
		return publicKeyId;
	}

	public void setPublicKeyId(int publicKeyId) {
		this.publicKeyId = publicKeyId;
	}

	public int getIcParam() {
		return icParam;
	}

	public void setIcParam(int icParam) {
		this.icParam = icParam;
	}

	public int getFlowFull() {
		return flowFull;
	}

	public void setFlowFull(int flowFull) {
		this.flowFull = flowFull;
	}

	public int getMesgEncrypt() {
		return mesgEncrypt;
	}

	public void setMesgEncrypt(int mesgEncrypt) {
		this.mesgEncrypt = mesgEncrypt;
	}

	public String getTpdu() {
		return tpdu;
	}

	public void setTpdu(String tpdu) {
		this.tpdu = tpdu;
	}

	public int getSendScript() {
		return sendScript;
	}

	public void setSendScript(int sendScript) {
		this.sendScript = sendScript;
	}

	public int getSettlementFlag() {
		return settlementFlag;
	}

	public void setSettlementFlag(int settlementFlag) {
		this.settlementFlag = settlementFlag;
	}

	public int getSslCertId() {
		return sslCertId;
	}

	public void setSslCertId(int sslCertId) {
		this.sslCertId = sslCertId;
	}

	public int getTmsKeyId() {
		return tmsKeyId;
	}

	public void setTmsKeyId(int tmsKeyId) {
		this.tmsKeyId = tmsKeyId;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getTmsIp() {
		return tmsIp;
	}

	public void setTmsIp(String tmsIp) {
		this.tmsIp = tmsIp;
	}

	public int getTmsPort() {
		return tmsPort;
	}

	public void setTmsPort(int tmsPort) {
		this.tmsPort = tmsPort;
	}

	public String getLbsIp() {
		return lbsIp;
	}

	public void setLbsIp(String lbsIp) {
		this.lbsIp = lbsIp;
	}

	public int getLbsPort() {
		return lbsPort;
	}

	public void setLbsPort(int lbsPort) {
		this.lbsPort = lbsPort;
	}

	/**
	 * Named like a boolean test, but returns the stored int unchanged.
	 */
	public int getIsSupportPrinter() {
		return isSupportPrinter;
	}

	public void setIsSupportPrinter(int isSupportPrinter) {
		this.isSupportPrinter = isSupportPrinter;
	}

	public int getPrintPageNum() {
		return printPageNum;
	}

	public void setPrintPageNum(int printPageNum) {
		this.printPageNum = printPageNum;
	}

	public int getTrackEncrypt() {
		return trackEncrypt;
	}

	public void setTrackEncrypt(int trackEncrypt) {
		this.trackEncrypt = trackEncrypt;
	}

	public int getTmsEncrypt() {
		return tmsEncrypt;
	}

	public void setTmsEncrypt(int tmsEncrypt) {
		this.tmsEncrypt = tmsEncrypt;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}
}
