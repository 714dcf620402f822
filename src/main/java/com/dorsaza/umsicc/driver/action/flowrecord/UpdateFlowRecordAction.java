/*
 * Sends a flow-record update to the card reader and reports success through the EMV L1 command
 * listener. The constructor keeps the record id and bytes, and buildRequest turns them into an
 * Instruction through the shared command factory. onSuccessEmvL1Cmd signals completion with no
 * result value, because onResponse reads nothing from the reply.
 */
package com.dorsaza.umsicc.driver.action.flowrecord;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class UpdateFlowRecordAction extends InstructionAction {

    private static final String TAG = "UpdateFlowRecordAction";

    private byte[] flowRecordData;
    private int flowRecordId;

    public UpdateFlowRecordAction(DeviceCommunication communication, BaseListener listener, int flowRecordId, byte[] flowRecordData) {
        super(communication, listener);
        this.flowRecordData = flowRecordData;
        this.flowRecordId = flowRecordId;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        Log.d(TAG, "onUpdateFlowRecordSucc");
        listener.onUpdateFlowRecordSucc();
    }

    @Override
    protected Instruction buildRequest() {
        // The id and data go to the factory unchanged, and no length or range check is made here.
        return MposCommandFactory.getInstance().updateFlowRecord(flowRecordId, flowRecordData);
    }

    @Override
    public void onResponse(byte[] data) {
        // Nothing to parse on success.
    }
}
