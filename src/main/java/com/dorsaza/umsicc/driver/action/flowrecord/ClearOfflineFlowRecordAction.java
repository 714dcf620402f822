/*
 * Sends a command that clears the offline flow records of one flow type and, on success, calls the
 * matching clear callback of an EmvL1CmdListener. It has the same shape as the failed-record clear
 * action and differs only in the factory method and the callback.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class ClearOfflineFlowRecordAction extends InstructionAction {

	private int flowType;
	
	public ClearOfflineFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType) {
		super(communication, listener);
		logTag = ClearOfflineFlowRecordAction.class.getSimpleName();
		this.flowType = flowType;
	}
	
	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().clearOfflineFlowRecord(flowType);
	}

	/**
	 * The clear reply carries no data to keep.
	 */
	@Override
	public void transmit(byte[] data) {
		
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onClearOfflineFlowRecordSucc();
	}
}
