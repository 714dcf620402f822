/*
 * Ends a PBOC trade, optionally forced, for the given trace number. It decodes status FF55, result
 * code FF65 and DOL data FF56 from the TLV reply, then reports result code, status and DOL hex
 * through onFinishTradeSuccess. That callback reads fields which only onResponse fills.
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

 public class FinishPbocTradeAction extends InstructionAction{

	private boolean forceFinish = false;
	private String traceNo;
	private int  resultCode;
	private int  status ;
	private String dolData;
	private int  dolNum;

	public FinishPbocTradeAction(DeviceCommunication communication, BaseListener listener,boolean forceFinish,
								 String traceNo) {
		super(communication, listener);
		this.logTag = TAG;
		this.forceFinish = forceFinish;
		this.traceNo = traceNo;
	}

	private static final String TAG = "FinishPbocTradeAction";

	@Override
	public void onResponse(byte[] response) {

		Hashtable<String, TlvItem> tlvItems = TlvParser.parse(response);
		// All three tags are read without a presence check, so the reply must carry each of them;
		// single bytes are sign-extended into the int fields.
		status = tlvItems.get("FF55").getValue()[0];
		resultCode  = tlvItems.get("FF65").getValue()[0];
		byte[] dolTempData = tlvItems.get("FF56").getValue();
		// The first byte of FF56 is kept as dolNum and only logged, while the bytes after it
		// become the hex string, so 03 followed by six bytes gives dolNum 3 and 12 hex characters.
		dolNum = dolTempData[0];
		dolData = ByteUtils.toHexString(dolTempData, 1, dolTempData.length - 1);

		logDebug("mDolNum="+dolNum);
		logDebug("mDolData="+dolData);
	}
	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().finishPbocTrade(forceFinish,traceNo);
	}

	@Override
	 protected void onSuccessPbocTrade(PbocTradeListener listener) {
		listener.onFinishTradeSuccess(resultCode, status, dolData);
	 }

}
