/*
 * Sends a serial number to the device through updateSerialNo, both as an integer and as text. The
 * reply is only logged. Of the overridden callbacks, only the EmvL1CmdListener one reports
 * success, through onUpateSerialNoSucc; the PBOC trade, parameter-set and communication callbacks
 * are empty.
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

public class UpdateSerialNoAction extends InstructionAction {

	private static final String TAG = "UpdateSerialNoAction";
	private int serialNo;
	private String serialNoText;

	public UpdateSerialNoAction(DeviceCommunication communication, BaseListener listener,
								int serialNo, String serialNoText) {
		super(communication, listener);
		this.serialNo = serialNo;
		this.serialNoText = serialNoText;
	}

	@Override
	public void onResponse(byte[] response) {
		// The reply bytes are not inspected; this method only logs.
		Log.d(TAG, "Update serial no success");
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().updateSerialNo(serialNo, serialNoText);
	}

	protected void onSuccessPbocTrade(PbocTradeListener listener) { }

	protected void onSuccessPbocParamSet(PbocParamSetListener listener) { }

	/**
	 * This is the only overridden callback that signals completion of the serial number update.
	 */
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onUpateSerialNoSucc();
	}

	protected void onSuccessCommunication(CommunicationListener listener) { }

}
