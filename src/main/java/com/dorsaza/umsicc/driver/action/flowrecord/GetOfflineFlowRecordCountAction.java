/*
 * Asks the terminal for the number of offline flow records of one flow type and passes that number
 * to an EmvL1CmdListener. transmit decodes the reply into count. If the reply is null, count keeps
 * its previous value, which is zero for a new action.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetOfflineFlowRecordCountAction extends InstructionAction {

	private int flowType;
	private int count;

	public GetOfflineFlowRecordCountAction(LandiCommunication communication,
			BaseListener listener, int flowType) {
		super(communication, listener);
		// Replaces the inherited log tag so the no-count message names this class.
		logTag = GetOfflineFlowRecordCountAction.class.getSimpleName();
		this.flowType = flowType;
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().getOfflineFlowRecordCount(flowType);
	}

	@Override
	public void transmit(byte[] data) {
		if (data == null) {
			Log.e(logTag, "no count");
			return;
		}
		count = ByteUtils.toInt(data);
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onGetOfflineFlowRecordNum(count);
	}
}
