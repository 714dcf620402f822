/*
 * Sends a command that clears the AID parameters on the terminal and, when it succeeds, calls the
 * clear callback of a param-set listener. It needs only the communication object and the listener,
 * and it ignores any reply payload.
 */
package com.dorsaza.umsicc.driver.action.aids;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class ClearAidParamAction extends InstructionAction {

	private static final String logTag = ClearAidParamAction.class.getSimpleName();
	
	public ClearAidParamAction(LandiCommunication communication,
			BaseListener listener) {
		super(communication, listener);
	}

	@Override
	protected Instruction buildRequest() {
		Log.d(logTag, "create instruction");
		return MposCommandFactory.getInstance().clearAidParam();
	}

	/**
	 * Nothing in the clear reply is used.
	 */
	@Override
	public void transmit(byte[] data) {
		
	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		listener.onClearAidParamSucc();
	}
}
