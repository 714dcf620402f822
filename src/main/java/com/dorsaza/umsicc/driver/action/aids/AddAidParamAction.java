/*
 * Sends one command to the terminal that adds an AID parameter set, and reports success to a
 * param-set listener. The request is built by the shared command factory from the AidParam given
 * to the constructor. The reply carries nothing this class reads, so transmit ignores it, and only
 * the param-set success hook does anything.
 */
package com.dorsaza.umsicc.driver.action.aids;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.chinaums.umsicc.api.param.AidParam;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class AddAidParamAction extends InstructionAction {
	
	private static final String logTag = AddAidParamAction.class.getSimpleName();
	
	/**
	 * Kept as passed in and read only when the request is built.
	 */
	private AidParam aidParam;
	
	public AddAidParamAction(LandiCommunication communication,
			BaseListener listener, AidParam aidParam) {
		super(communication, listener);
		this.aidParam = aidParam;
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().addAidParam(aidParam);
	}

	/**
	 * The add command's reply has no payload to parse, so nothing is kept.
	 */
	@Override
	public void transmit(byte[] data) {
		
	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		listener.onAddAidParamSucc();
	}
	
	/**
	 * Left empty, like the trade and level-one hooks below, so listeners of those kinds get
	 * nothing from this command.
	 */
	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {
		
	}
	
	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {
		
	}
}
