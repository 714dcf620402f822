/*
 * Sends a command that deletes one AID parameter entry, chosen by the ID string given to the
 * constructor, and reports success to a param-set listener through its clear callback. The reply
 * payload is ignored. The hooks for communication, level-one command and trade listeners are
 * empty, so only the param-set hook does anything on success.
 */
package com.dorsaza.umsicc.driver.action.aids;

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

public class DelAidParamAction extends InstructionAction {

	private static final String logTag = DelAidParamAction.class.getSimpleName();
	
	/**
	 * Passed as is to the factory; no format or null check happens here.
	 */
	private String aidId;
	
	public DelAidParamAction(LandiCommunication communication,
			BaseListener listener, String aidId) {
		super(communication, listener);
		this.aidId = aidId;
	}

	@Override
	protected Instruction buildRequest() {
		Log.d(logTag, "create instruction");
		return MposCommandFactory.getInstance().deleteAidParam(aidId);
	}

	@Override
	public void transmit(byte[] data) {}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		listener.onClearAidParamSucc();
	}
	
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
