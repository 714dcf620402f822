/*
 * Runs an electronic cash trade in the given mode, using the same timeout scheme as the balance
 * query: seconds for the device and an extra 30 s for the transport. The TLV reply is parsed into
 * result code, trade status and DOL data, and onEcashTrade reports all three.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.util.Hashtable;

 public class EcashTradeAction extends InstructionAction {

	private int tradeMode;
	private int timeoutMs;
	private int resultCode;
	private int tradeStatus;
	private String dolData;
	private int dolNum;

	public EcashTradeAction(DeviceCommunication communication, BaseListener listener, int tradeMode, int timeout) {
		super(communication, listener);
		this.tradeMode = tradeMode;
		this.timeoutMs = timeout;
	}

	@Override
	public void execute() {
		Instruction ins = buildRequest();
		// The transport allows 30000 ms beyond the device timeout, so 45000 ms becomes a 75000 ms
		// wait.
		communication.sendInstructionWithTimeout(ins, timeoutMs + 30000);
	}

	@Override
	public void onResponse(byte[] response) {
		logDebug("EcashTrade success");
		Hashtable<String, TlvItem> tlvItems = TlvParser.parse(response);
		// FF65 is always read, and its first byte decides whether the remaining tags are parsed.
		resultCode = tlvItems.get("FF65").getValue()[0];

		// With result code 0x03 only FF65 is parsed, so tradeStatus and dolData keep their earlier
		// values, which are 0 and null on a fresh instance.
		if (resultCode != 0x03) {
			tradeStatus = tlvItems.get("FF55").getValue()[0];
			byte[] dolTempData = tlvItems.get("FF56").getValue();
			// The leading byte of FF56 is skipped and the remainder is hex-encoded.
			dolData = ByteUtils.toHexString(dolTempData, 1, dolTempData.length - 1);
		}

	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().ecashTrade(timeoutMs / 1000, tradeMode);
	}

	@Override
	 protected void onSuccessPbocTrade(PbocTradeListener listener) {
		listener.onEcashTrade(resultCode, tradeStatus, dolData);
	 }



}
