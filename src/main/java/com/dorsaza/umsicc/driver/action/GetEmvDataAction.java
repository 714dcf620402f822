/*
 * Requests EMV data for a list of tags given as a hex string, which is converted to bytes for the
 * command. The whole reply is returned hex-encoded through onGetEmvData.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetEmvDataAction extends InstructionAction {
	private String tagList;
	private String emvData;
	public GetEmvDataAction(DeviceCommunication communication, BaseListener listener,String emvTagList) {
		super(communication, listener);
		this.logTag = TAG;
		this.tagList = emvTagList;
	}

	private static final String TAG = "GetEmvDataAction";

	@Override
	public void onResponse(byte[] response) {
		logDebug("get emv data success");
		// The reply is not TLV-parsed here, so the listener receives the raw bytes as hex; two
		// reply bytes become a four-character string.
		emvData = ByteUtils.toHexString(response);
	}
	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().getEmvData(ByteUtils.toByteArray(tagList));
	}

	@Override
	 protected void onSuccessPbocTrade(PbocTradeListener listener){
		listener.onGetEmvData(emvData);
	}
}
