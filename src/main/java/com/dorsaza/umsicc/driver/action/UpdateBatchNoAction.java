/*
 * Sends a batch number to the device through updateBatchNo, both as an integer and as text. The
 * reply is only logged. Of the overridden callbacks, only the EmvL1CmdListener one reports
 * success, through onUpdateBatchNoSucc; the other three are empty.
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

public class UpdateBatchNoAction extends InstructionAction{

	private static final String TAG = "UpdateBatchNoAction";
	private int batchNo;
	private String batchNoText;

	public UpdateBatchNoAction(DeviceCommunication communication, BaseListener listener, int batchNo,
							   String batchNoText) {
		super(communication, listener);
		this.batchNo = batchNo;
		this.batchNoText = batchNoText;
	}

	@Override
	public void onResponse(byte[] response) {
		// The reply bytes are not inspected; this method only logs.
		Log.d(TAG, "Update batch no success");
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().updateBatchNo(batchNo, batchNoText);
	}

	protected void onSuccessPbocTrade(PbocTradeListener listener) { }

	protected void onSuccessPbocParamSet(PbocParamSetListener listener) { }

	/**
	 * This is the only overridden callback that signals completion of the batch number update.
	 */
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onUpdateBatchNoSucc();
	}

	protected void onSuccessCommunication(CommunicationListener listener) { }
}
