/*
 * Sends a command that clears the flow records of the given flow type. Success is reported only to
 * an EmvL1CmdListener, since the hooks for the other listener kinds are empty. Unlike the offline
 * variants it leaves the inherited log tag unchanged, and it does not read the reply payload.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class ClearFlowRecordAction extends InstructionAction {

	/**
	 * Forwarded unchanged to the factory; no range check happens here.
	 */
	private int flowType;
	
	public ClearFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType) {
		super(communication, listener);
		this.flowType = flowType;
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().clearFlowRecord(flowType);
	}

	@Override
	public void transmit(byte[] data) {
		
	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onClearFlowRecordSucc();
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {
		
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {
		
	}

}
