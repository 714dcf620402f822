/*
 * Stores one failed offline flow record on the terminal. The flow type and raw record bytes given
 * to the constructor go into the factory's save command, and success is reported to an
 * EmvL1CmdListener. No reply payload is read.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class SaveFailOfflineFlowRecordAction extends InstructionAction {

	private int flowType;
	/**
	 * Holds the caller's array reference, so changes made to it before buildRequest runs are
	 * included.
	 */
	private byte[] recordData;

	public SaveFailOfflineFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType, byte[] data) {
		super(communication, listener);
		logTag = SaveFailOfflineFlowRecordAction.class.getSimpleName();
		this.flowType = flowType;
		this.recordData = data;
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().saveFailOfflineFlowRecord(flowType,
				recordData);
	}

	@Override
	public void transmit(byte[] data) {}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onSaveFailOfflineFlowRecordSucc();
	}

}
