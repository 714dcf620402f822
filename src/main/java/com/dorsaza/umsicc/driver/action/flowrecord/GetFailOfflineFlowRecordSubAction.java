/*
 * One read step of the chain. Its driver fetches the record at the given index, and onResponse
 * stores the parsed record in the parent, then starts the read of the next index or delivers the
 * collected list.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import com.dorsaza.umsicc.driver.action.BaseAction;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

class GetFailOfflineFlowRecordSubAction extends BaseAction {

	final GetAllFailOfflineFlowRecordAction parentAction;

	public GetFailOfflineFlowRecordSubAction(GetAllFailOfflineFlowRecordAction parent, int flowType, int index) {
		super(new GetFailOfflineFlowRecordAction(parent.communication, parent.listener, flowType, index));
		parentAction = parent;
		parent.logTag = GetFailOfflineFlowRecordSubAction.class.getSimpleName();
	}

	@Override
	public void onResponse(byte[] data) {
		
		try {
			((GetFailOfflineFlowRecordAction) driver).transmit(data);
		} catch (Exception e) {
			parentAction.reportError("GetFailOfflineFlowRecord返回的数据错误: " + ByteUtils.toHexString(data));
		}
		
		parentAction.addRecord(((GetFailOfflineFlowRecordAction) driver).getRecord());
		
		// Example: with recordCount 2, the first reply makes recordsRead 1 and starts index 2; the
		// second makes it 2 and delivers.
		if (parentAction.recordsRead < parentAction.recordCount) {
			parentAction.subAction = new GetFailOfflineFlowRecordSubAction(parentAction, parentAction.flowType, parentAction.recordsRead + 1);
			parentAction.subAction.execute();
		} else {
			parentAction.deliverResult();
		}
	}

}
