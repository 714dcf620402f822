/*
 * Stores one offline flow record on the terminal. The constructor keeps the flow type and the raw
 * record bytes, and buildRequest passes both to the factory's save command. The success hook then
 * calls onSaveOfflineFlowRecordSucc on an EmvL1CmdListener.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class SaveOfflineFlowRecordAction extends InstructionAction {

	private int flowType;
	private byte[] recordData;

	public SaveOfflineFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType, byte[] data) {
		super(communication, listener);
		// Replaces the inherited log tag so that log lines name this class.
		logTag = SaveOfflineFlowRecordAction.class.getSimpleName();
		this.flowType = flowType;
		this.recordData = data;
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().saveOfflineFlowRecord(flowType,
				recordData);
	}

	/**
	 * Any reply payload is ignored.
	 */
	@Override
	public void transmit(byte[] data) {
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onSaveOfflineFlowRecordSucc();
	}

}
