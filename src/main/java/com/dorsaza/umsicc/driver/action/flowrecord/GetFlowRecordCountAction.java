/*
 * Asks the terminal for the number of flow records of one flow type and reports it to an
 * EmvL1CmdListener through onGetFlowRecordNum. transmit turns the reply bytes into count with
 * ByteUtils.toInt. The hooks for other listener kinds are empty, and the class keeps its own
 * static log tag instead of setting the inherited one.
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
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetFlowRecordCountAction extends InstructionAction {

	private static final String logTag = GetFlowRecordCountAction.class.getSimpleName();
	
	private int flowType;
	private int count;
	
	public GetFlowRecordCountAction(LandiCommunication communication,
			BaseListener listener, int flowType) {
		super(communication, listener);
		this.flowType = flowType;
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().getFlowRecordCount(flowType);
	}

	@Override
	public void transmit(byte[] data) {
		// With no reply data, count keeps its default of zero, and zero is the value the success
		// hook passes on.
		if (data == null) {
			Log.e(logTag, "no count");
			return;
		}
		count = ByteUtils.toInt(data);
	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onGetFlowRecordNum(count);
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {
		
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {
		
	}
}
