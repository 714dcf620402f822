/*
 * Fetches one offline flow record by record ID or by index and hands the parsed record to an
 * EmvL1CmdListener. The record ID is packed to BCD bytes in the constructor. buildRequest uses
 * those bytes first and falls back to the index when it is zero or more. The parsed record stays
 * in record until the success hook reports it.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.FlowRecord;
import com.dorsaza.umsicc.driver.FlowRecordHelper;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetOfflineFlowRecordAction extends InstructionAction {
	
	private int flowType;
	private byte[] recordIdBytes;
	private int index = -1;
	private FlowRecord record;
	
	public GetOfflineFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType, int index) {
		super(communication, listener);
		this.flowType = flowType;
		this.index = index;
	}
	
	public GetOfflineFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType, String recordId) {
		super(communication, listener);
		// Only the record-ID constructor renames the log tag; the index constructor keeps the
		// inherited one.
		logTag = GetOfflineFlowRecordAction.class.getSimpleName();
		this.flowType = flowType;
		this.recordIdBytes = ByteUtils.toBCDDataBytes(recordId);
	}

	@Override
	protected Instruction buildRequest() {
		MposCommandFactory factory = MposCommandFactory.getInstance();
		if (recordIdBytes != null) {
			return factory.getOfflineFlowRecordByRecordId(flowType, recordIdBytes);
		}
		if (index >= 0) {
			return factory.getOfflineFlowRecord(flowType, index);
		}
		// Reached only when no ID was given and the index is negative.
		return null;
	}

	@Override
	public void transmit(byte[] data) {
		// A null reply keeps record unchanged, which is null for a new action.
		if (data == null) {
			Log.e(logTag, "no record data");
			return;
		}
		
		record = FlowRecordHelper.fromBytes(data);
		
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onGetOfflineFlowRecord(record);
	}

}
