/*
 * Stores one flow record of a flow type on the terminal from raw bytes. On success it logs and
 * calls onSaveFlowRecordSucc on an EmvL1CmdListener. The hooks for the other listener kinds do
 * nothing. It keeps its own static log tag rather than the inherited one.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class SaveFlowRecordAction extends InstructionAction {
	
	private static final String logTag = SaveFlowRecordAction.class.getSimpleName();
	
	private int flowType;
	/**
	 * Holds the caller's array reference, so changes made before buildRequest runs are sent.
	 */
	private byte[] recordData;
	
	public SaveFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType, byte[] data) {
		super(communication, listener);
		this.flowType = flowType;
		this.recordData = data;
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().saveFlowRecord(flowType, recordData);
	}

	/**
	 * The save reply is not parsed; success shows only through the level-one hook below.
	 */
	@Override
	public void transmit(byte[] data) {}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		Log.d(logTag, "onSaveFlowRecordSucc");
		listener.onSaveFlowRecordSucc();
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {
		
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {
		
	}
}
