/*
 * Asks the terminal how many failed offline flow records of one flow type it holds, and reports
 * the number to an EmvL1CmdListener. transmit decodes the reply into recordCount. getCount exposes
 * that value so the read-all count step can read it right after calling transmit.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetFailOfflineFlowRecordCountAction extends InstructionAction {

	private int flowType;
	private int recordCount;

	public GetFailOfflineFlowRecordCountAction(DeviceCommunication communication,
			BaseListener listener, int flowType) {
		super(communication, listener);
		logTag = GetFailOfflineFlowRecordCountAction.class.getSimpleName();
		this.flowType = flowType;
	}
	

	@Override
	public void transmit(byte[] data) {
		// On a null reply the count keeps its last value, which is zero for a new action.
		if (data == null) {
			Log.e(logTag, "no count");
			return;
		}
		recordCount = ByteUtils.toInt(data);
		Log.e(logTag, "mFlowRecordCount=" + recordCount);
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onGetFailOfflineFlowRecordNum(recordCount);
	}

	@Override
	protected Instruction buildRequest() {
		return MposCommandFactory.getInstance().getFailOfflineFlowRecordCount(flowType);
	}
	
	public int getCount() {
		return recordCount;
	}
}
