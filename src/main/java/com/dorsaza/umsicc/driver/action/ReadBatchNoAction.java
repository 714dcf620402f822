/*
 * Reads the batch number for a slot. buildRequest asks the factory for the read instruction,
 * transmit decodes the whole reply as ASCII into batchNo, and the EmvL1CmdListener success
 * callback reports it. The success callbacks for the other listener kinds do nothing.
 */
package com.dorsaza.umsicc.driver.action;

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

import java.io.UnsupportedEncodingException;

public class ReadBatchNoAction extends InstructionAction {

    private static final String TAG = "ReadBatchNoAction";

    private int slot;
    private String batchNo;

    public ReadBatchNoAction(LandiCommunication comm, BaseListener listener, int slot) {
        super(comm, listener);
        this.slot = slot;
    }

    @Override
    protected void onSuccessCommunication(CommunicationListener listener) {
        // do nothing
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        // batchNo stays null if transmit never ran or decoding failed. In that case the error
        // callback fires with code 0 and an empty message.
        if (batchNo != null) {
            listener.onReadBatchNo(batchNo);
        } else {
            listener.onError(0, "");
        }
    }

    @Override
    protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
        // do nothing
    }

    @Override
    protected void onSuccessPbocTrade(PbocTradeListener listener) {
        // do nothing
    }

    @Override
    public void transmit(byte[] frameData) {
        Log.d(TAG, "Read batch no success");
        try {
            // The whole frame becomes the batch number, with no trimming or length check. Bytes
            // outside ASCII are replaced by the decoder rather than rejected.
            batchNo = new String(frameData, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
            // Every Java platform must support US-ASCII, so this branch is not expected in
            // practice.
            batchNo = null;
        }
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().readBatchNo(slot);
    }


}
