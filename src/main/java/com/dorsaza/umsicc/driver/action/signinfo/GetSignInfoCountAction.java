/*
 * Asks the device how many sign-info records it holds for a given sequence and reports the number
 * through onGetSignInfoNum. transmit converts the reply bytes to an int with ByteUtils.toInt and
 * stores it in signInfoCount, and onSuccessEmvL1Cmd then passes that value on. The communication
 * and PBOC success hooks are empty.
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
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetSignInfoCountAction extends InstructionAction {
    private static final String TAG = "GetSignInfoCountAction";
    private int signInfoCount;
    private int sequence;

    public GetSignInfoCountAction(LandiCommunication communication, BaseListener listener, int sequence) {
        super(communication, listener);
        this.sequence = sequence;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onGetSignInfoNum(signInfoCount);
    }

    @Override
    public void transmit(byte[] count) {
        // A null reply is only logged. signInfoCount then keeps its int default of 0, or a value
        // from an earlier reply, so the listener receives that number rather than an error.
        if (null == count)
            Log.e(TAG, "no count");
        else
            signInfoCount = ByteUtils.toInt(count);
    }


    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().getSignInfoCount(sequence);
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
