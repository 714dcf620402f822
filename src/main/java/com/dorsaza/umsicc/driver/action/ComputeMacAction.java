/*
 * Asks the reader to compute a MAC over given data and reports the result to an EmvL1CmdListener.
 * buildRequest creates the instruction from the instruction id, data and mode. transmit takes the
 * MAC from response tag FF0E and stores the input data followed by the MAC in macResult.
 * onSuccessEmvL1Cmd then hands that combined array to onReturnMAC. The other success callbacks do
 * nothing for this action.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.util.Hashtable;

public class ComputeMacAction extends InstructionAction {
	private static final String LOG_TAG = "ComputeMACAction";

	private int instructionId;
	private byte[] macData;
	private int macMode;

	/**
	 * Null until transmit handles a non-null response, so a callback before that delivers null.
	 */
	private byte[] macResult;

	public ComputeMacAction(DeviceCommunication deviceCommunication,
			BaseListener listener, int instructionId, byte[] macData,
			int macMode) {
		super(deviceCommunication, listener);
		this.instructionId = instructionId;
		this.macData = macData;
		this.macMode = macMode;
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onReturnMAC(macResult);
	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {
	}

	@Override
	public void transmit(byte[] responseData) {
		if (responseData == null) {
			Log.e(LOG_TAG, "Wrong mac data null");
			// A null response leaves macResult unchanged.
			return;
		}
		
		Hashtable<String, TlvItem> tlvList = TlvParser.parse(responseData);
		TlvItem item = tlvList.get("FF0E");
		byte[] mac = item.getValue();

		// result is the MAC input data followed by the MAC
		macResult = new byte[macData.length + mac.length];
		System.arraycopy(macData, 0, macResult, 0, macData.length);
		System.arraycopy(mac, 0, macResult, macData.length, mac.length);
		Log.d(LOG_TAG, "request mac result: mac " + macResult);
	}

	@Override
	protected Instruction buildRequest() {
		Log.d(LOG_TAG, "create instruction");
		return MposCommandFactory.getInstance().computeMac(instructionId, macData, macMode);
	}

}
