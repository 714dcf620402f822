/*
 * Fetches one failed offline flow record, either by position or by record ID, and hands the parsed
 * record to an EmvL1CmdListener. The recordId constructor packs the ID as BCD bytes, and
 * buildRequest prefers those bytes over the index. transmit parses the reply into a FlowRecord,
 * and getRecord exposes it so the read-all chain can collect it.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.FlowRecord;
import com.dorsaza.umsicc.driver.FlowRecordHelper;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetFailOfflineFlowRecordAction extends InstructionAction {
	private int flowType;
	private byte[] recordIdBytes;
	/**
	 * -1 means no index was given; the recordId constructor leaves it so.
	 */
	private int index = -1;
	private FlowRecord record;

	public GetFailOfflineFlowRecordAction(DeviceCommunication communication,
			BaseListener listener, int flowType, int index) {
		super(communication, listener);
		logTag = GetFailOfflineFlowRecordAction.class.getSimpleName() + "_Index";
		this.flowType = flowType;
		this.index = index;
	}

	public GetFailOfflineFlowRecordAction(DeviceCommunication communication,
			BaseListener listener, int flowType, String recordId) {
		super(communication, listener);
		logTag = GetFailOfflineFlowRecordAction.class.getSimpleName() + "_recordId";
		this.flowType = flowType;
		this.recordIdBytes = ByteUtils.toBCDDataBytes(recordId);
	}

	@Override
	protected Instruction buildRequest() {
		MposCommandFactory factory = MposCommandFactory.getInstance();
		if (recordIdBytes != null) {
			return factory.getFailOfflineFlowRecordByRecordId(flowType,
					recordIdBytes);
		}
		// Only positive indexes are sent: with no ID, index 0 or -1 yields a null instruction.
		// Example: the read-all chain asks for recordsRead + 1, which gives 1, 2 and so on up to
		// the count.
		if (index > 0) {
			return factory.getFailOfflineFlowRecord(flowType, index);
		}
		return null;
	}

	@Override
	public void transmit(byte[] data) {
		// A null reply leaves record as it was, which is null for a new action.
		if (data == null) {
			Log.e(logTag, "no record data");
			return;
		}

		record = FlowRecordHelper.fromBytes(data);

	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onGetFailOfflineFlowRecord(record);
	}

	public FlowRecord getRecord() {
		return record;
	}
	public void setRecord(FlowRecord record) {
		this.record = record;
	}

}
