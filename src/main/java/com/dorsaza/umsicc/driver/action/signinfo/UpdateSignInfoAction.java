/*
 * Sends replacement sign-info bytes for a sequence number to the device. When the command
 * succeeds, it logs and calls onUpdateSignInfoSucc on the EmvL1CmdListener. buildRequest hands the
 * stored byte array to MposCommandFactory.updateSignInfo, and transmit ignores the reply body.
 */
package com.dorsaza.umsicc.driver.action.signinfo;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class UpdateSignInfoAction extends InstructionAction {

    private static final String TAG = "UpdateSignInfoAction";
    private byte[] signInfo;
    private int sequence;

    /**
     * The signInfo bytes arrive already encoded and are passed on as they are. GetSignInfoAction,
     * by contrast, decodes its reply with SignInfoHelper.
     */
    public UpdateSignInfoAction(LandiCommunication communication, BaseListener listener, int sequence,
                                byte[] signInfo) {
        super(communication, listener);
        this.signInfo = signInfo;
        this.sequence = sequence;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        Log.d(TAG, "onUpdateSignInfoSucc");
        listener.onUpdateSignInfoSucc();
    }

    @Override
    public void transmit(byte[] data) {
    }


    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().updateSignInfo(sequence, signInfo);
    }
}
