/*
 * Stores a caller-supplied flow record on the device under a sequence number. On success it
 * reports through onSaveSignInfoSucc, the same callback used when sign info is saved. buildRequest
 * passes the byte array to MposCommandFactory.saveFlowRecord unchanged. transmit ignores the
 * reply, and the communication and PBOC success hooks are empty.
 */
package com.dorsaza.umsicc.driver.action.signinfo;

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

public class SaveFlowRecordAction extends InstructionAction {
    private static final String TAG = "SaveFlowRecordAction";
    private byte[] flowRecord;
    private int sequence;

    /**
     * The array is stored by reference, so any change the caller makes to it before buildRequest
     * runs is included in the command.
     */
    public SaveFlowRecordAction(LandiCommunication communication, BaseListener listener, int sequence, byte[] flowRecord) {
        super(communication, listener);
        this.sequence = sequence;
        this.flowRecord = flowRecord;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        Log.d(TAG, "onSaveSignInfoSucc");
        listener.onSaveSignInfoSucc();
    }

    @Override
    public void transmit(byte[] data) {
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().saveFlowRecord(sequence, flowRecord);
    }

    @Override
    protected void onSuccessCommunication(CommunicationListener listener) {

    }

    @Override
    protected void onSuccessPbocParamSet(PbocParamSetListener listener) {

    }

    @Override
    protected void onSuccessPbocTrade(PbocTradeListener listener) {

    }

}
