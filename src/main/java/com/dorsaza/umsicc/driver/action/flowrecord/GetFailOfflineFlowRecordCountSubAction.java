/*
 * First step of the read-all chain. It wraps a count action as its driver and decodes the count
 * reply, then either starts reading index 1 or delivers an empty list. Its constructor also
 * renames the parent's log tag.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.dorsaza.umsicc.driver.action.BaseAction;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

class GetFailOfflineFlowRecordCountSubAction extends BaseAction {

	final GetAllFailOfflineFlowRecordAction parentAction;

	public GetFailOfflineFlowRecordCountSubAction(GetAllFailOfflineFlowRecordAction parent, int flowType) {
		super(new GetFailOfflineFlowRecordCountAction(parent.communication, parent.listener, flowType));
		parentAction = parent;
		parent.logTag = GetFailOfflineFlowRecordCountSubAction.class.getSimpleName();
	}

	@Override
	public void onResponse(byte[] data) {
		
		try {
			((GetFailOfflineFlowRecordCountAction) driver).transmit(data);
		} catch (Exception e) {
			parentAction.reportError("GetFailOfflineFlowRecordCount返回的数据错误: " + ByteUtils.toHexString(data));
		}
		Log.e(parentAction.logTag, "GetFailOfflineFlowRecordCountSubAction: " + parentAction.recordCount);
		parentAction.recordCount = ((GetFailOfflineFlowRecordCountAction) driver).getCount();
		// Drops the results of any earlier run; recordsRead is 0 afterwards, so the first read
		// asks for index 1.
		parentAction.reset();
		// Example: a count of 3 starts reads for indexes 1, 2 and 3 in turn, while a count of 0 or
		// less skips reading entirely.
		if (parentAction.recordCount > 0) {
			parentAction.subAction = new GetFailOfflineFlowRecordSubAction(parentAction, parentAction.flowType, parentAction.recordsRead + 1);
			parentAction.subAction.execute();
		} else {
			parentAction.deliverResult();
		}
	}

}
