/*
 * Reads every failed offline flow record of one flow type by chaining single-command sub actions
 * behind one response handler. execute starts a count sub action. Each successful frame that
 * reaches processFrame goes to whichever sub action is current, and that sub action either swaps
 * in a reader for the next index or calls deliverResult. The sub actions share recordCount,
 * recordsRead and the records list, so they must run one at a time in that order.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.FlowRecord;
import com.dorsaza.umsicc.driver.CurrentActionHolder;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.action.BaseAction;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposResponse;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class GetAllFailOfflineFlowRecordAction extends InstructionAction {

	int flowType;

	/**
	 * Total set by the count step; reading stops once recordsRead reaches it.
	 */
	int recordCount;
	private List records;
	// 记录已经读取的记录数目
	int recordsRead = 0;

	/**
	 * Replaced by each sub action as the chain moves on; processFrame always forwards to the
	 * latest one.
	 */
	BaseAction subAction;
	
	public GetAllFailOfflineFlowRecordAction(LandiCommunication communication,
			BaseListener listener, int flowType) {
		super(communication, listener);
		logTag = GetAllFailOfflineFlowRecordAction.class.getSimpleName();
		this.flowType = flowType;
		records = new ArrayList<FlowRecord>();
		subAction = new GetFailOfflineFlowRecordCountSubAction(this, flowType);
	}

	/**
	 * Counts a null record too, so the index of the next read still advances.
	 */
	void addRecord(FlowRecord record) {
		records.add(record);
		recordsRead++;
	}

	void reportError(String tips) {
		Log.e(logTag, tips);
		notifyError(0, "终端返回的数据错误");
	}

	/**
	 * Clears the current action holder before handing the list to the listener.
	 */
	final void deliverResult() {
		CurrentActionHolder.setCurrentAction(null);
		((EmvL1CmdListener) listener).onGetAllFailOfflineFlowRecord(records);
	}

	/**
	 * Called by the count step before reading starts, so records from an earlier run are dropped.
	 */
	final void reset() {
		recordsRead = 0;
		records.clear();
	}

	//只允许初次发送指令, 后续指令由已被切换的子action发送
	@Override
	public void execute() {
		logDebug("sendInstruction");
		subAction.execute();
	}

	@Override
	public void processFrame(MposResponse frame) {
		byte[] statusBytes = frame.getBytes();
		int statusWord = ByteUtils.toInt(statusBytes, frame.getLength());
		// 状态字 9000 表示成功
		if (statusWord == 0x9000) {
			byte[] data = frame.getData();
			// 配合subAction中的driver处理响应数据
			subAction.onResponse(data);
		} else {
			// No new sub action is started here, so the chain stops on a non-success status.
			reportErrorCode(statusWord);
		}
	}

	@Override
	public void transmit(byte[] data) {
		// Every command is sent by a sub action's own driver, so this single-command path is
		// closed.
		throw new UnsupportedOperationException(logTag + " is not a single instruction action");
	}

	@Override
	protected Instruction buildRequest() {
		throw new UnsupportedOperationException(logTag + " is not a single instruction action");
	}

}
