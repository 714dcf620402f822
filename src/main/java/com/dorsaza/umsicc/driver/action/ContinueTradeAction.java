/*
 * Sends a continue-trade instruction built from the trade type, trade index and extra data, then
 * decodes the device's TLV reply into status, result code, DOL data and message fields. The PBOC
 * success callback is empty, so callers read the outcome through the getters. Those getters return
 * defaults until onResponse has run.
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

public class ContinueTradeAction extends InstructionAction {

	private int tradeType;
	private int tradeIndex;
	private String extraData;
	private int resultCode;
	private int status;
	private String dolData;
	private String message;

	public ContinueTradeAction(DeviceCommunication communication, BaseListener listener, int tradeType, int tradeIndex, String extraData) {
		super(communication, listener);
		this.logTag = TAG;
		this.tradeIndex = tradeIndex;
		this.extraData = extraData;
		this.tradeType = tradeType;
	}

	private static final String TAG = "ContinueTradeAction";

	@Override
	public void onResponse(byte[] response) {
		// The four tags FF55, FF65, FF56 and FF66 are read without a presence check, so the reply
		// must carry each of them.
		Hashtable<String, TlvItem> tlvItems = TlvParser.parse(response);
		// Only the first value byte is kept, and Java bytes are signed, so a value byte of 0x80
		// becomes -128 here.
		status = tlvItems.get("FF55").getValue()[0];
		resultCode = tlvItems.get("FF65").getValue()[0];
		byte[] dolTmpData = tlvItems.get("FF56").getValue();
		// The first byte of FF56 is skipped and the rest is hex-encoded, so a 5-byte value yields
		// 8 hex characters.
		dolData = ByteUtils.toHexString(dolTmpData, 1, dolTmpData.length - 1);
		byte[] msgBytes = tlvItems.get("FF66").getValue();
		// The bytes are decoded with the platform default charset.
		message = new String(msgBytes);
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().continueTrade(tradeType, tradeIndex, extraData);
	}

	protected void onSuccessPbocTrade(PbocTradeListener listener) { }

	public int getResultCode() {
		return resultCode;
	}

	public int getStatus() {
		return status;
	}

	public String getDolData() {
		return dolData;
	}

	public String getMessage() {
		return message;
	}

}
