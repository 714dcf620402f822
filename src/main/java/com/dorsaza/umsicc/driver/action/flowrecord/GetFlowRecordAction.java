/*
 * Fetches one flow record of a flow type, addressed either by record ID or by index, and passes
 * the parsed FlowRecord to an EmvL1CmdListener. The ID constructor packs the string as BCD bytes
 * with ByteUtils. buildRequest checks for those bytes first, so a given ID always wins over an
 * index. transmit parses the reply through FlowRecordHelper, and the other listener hooks are
 * empty.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.chinaums.umsicc.api.param.FlowRecord;
import com.dorsaza.umsicc.driver.FlowRecordHelper;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetFlowRecordAction extends InstructionAction {
	
	private static final String logTag = GetFlowRecordAction.class.getSimpleName();
	
	private int flowType;
	private byte[] recordIdBytes;
	/**
	 * -1 means no index; the ID constructor never sets it.
	 */
	private int index = -1;
	private FlowRecord record;
	
	public GetFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType, int index) {
		super(communication, listener);
		this.flowType = flowType;
		this.index = index;
	}
	
	public GetFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType, String recordId) {
		super(communication, listener);
		this.flowType = flowType;
		this.recordIdBytes = ByteUtils.toBCDDataBytes(recordId);
	}

	@Override
	protected Instruction buildRequest() {
		MposCommandFactory factory = MposCommandFactory.getInstance();
		if (recordIdBytes != null) {
			return factory.getFlowRecordByRecordId(flowType, recordIdBytes);
		}
		// Index 0 is accepted here, unlike the failed-record lookup, which needs a positive index.
		// With neither an ID nor an index of zero or more, the method returns null.
		if (index >= 0) {
			return factory.getFlowRecord(flowType, index);
		}
		return null;
	}

	@Override
	public void transmit(byte[] data) {
		
		// A null reply leaves record as it was, null if nothing was parsed, and that value is what
		// the success hook reports.
		if (data == null) {
			Log.e(logTag, "no record data");
			return;
		}
		
		record = FlowRecordHelper.fromBytes(data);
		
	}

	@Override
	protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
		
	}

	@Override
	protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
		listener.onGetFlowRecord(record);
	}

	@Override
	protected void onSuccessPbocTrade(PbocTradeListener listener) {
		
	}

	@Override
	protected void onSuccessCommunication(CommunicationListener listener) {
		
	}
}
