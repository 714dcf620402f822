/*
 * Sends a command that clears the failed offline flow records of one flow type and, on success,
 * tells an EmvL1CmdListener through its clear-all callback. The flow type goes straight to the
 * command factory, and the reply payload is ignored.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class ClearFailOfflineFlowRecordAction extends InstructionAction {

	private int flowType;
	
	public ClearFailOfflineFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType) {
		super(communication, listener);
		// Replaces the inherited log tag so that log lines name this class.
		logTag = ClearFailOfflineFlowRecordAction.class.getSimpleName();
		this.flowType = flowType;
	}
	
	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().clearFailOfflineFlowRecord(flowType);
	}

	@Override
	public void transmit(byte[] data) {
		
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onClearAllFailOfflineFlowRecordSucc();
	}
}
