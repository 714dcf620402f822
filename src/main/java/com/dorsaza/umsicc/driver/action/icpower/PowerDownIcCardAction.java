/*
 * Powers down the IC card and reports success to an EMV L1 command listener. buildRequest supplies
 * the command, and processFrame judges the reply by its status word. Two codes count as success
 * and go to onSuccessEmvL1Cmd. Any other code goes to handleErrorResponse together with the reply
 * data. The other success hooks are empty, so listeners of those kinds hear nothing from this
 * action.
 */
package com.dorsaza.umsicc.driver.action.icpower;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.MposResponse;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class PowerDownIcCardAction extends InstructionAction {

    private static final String TAG = "PowerDownIcCardAction";

    public PowerDownIcCardAction(DeviceCommunication communication, BaseListener listener) {
        super(communication, listener);
    }

    @Override
    protected void onSuccessCommunication(CommunicationListener listener) {
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onPowerDownIcCardSucc();
    }

    @Override
    protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
    }

    @Override
    protected void onSuccessPbocTrade(PbocTradeListener listener) {
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().powerDownIcCard();
    }

    /**
     * Treats both 0x9000 and 0x8E53 as a successful power down; any other status is an error.
     * @param data
     */
    @Override
    public void processFrame(MposResponse data) {
        // sw1 and sw2 are joined into one two-byte status value, which is then compared with the
        // codes below.
        int errorCode = ByteUtils.toInt(data.getSw1(), data.getSw2());

        if (errorCode != 0x9000 && errorCode != 0x8e53) {
            handleErrorResponse(errorCode, data.getData());
        } else {
            Log.d(TAG, "Power down ic card success");
            // The cast requires the listener given to the constructor to be an EmvL1CmdListener;
            // any other type throws ClassCastException here.
            onSuccessEmvL1Cmd((EmvL1CmdListener) listener);
        }
    }

    /**
     * Left empty, since the overridden processFrame above never calls it.
     */
    @Override
    public void onResponse(byte[] data) {

    }
}
