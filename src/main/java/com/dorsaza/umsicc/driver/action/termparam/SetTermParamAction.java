/*
 * Writes a caller-built TermParam to the device under a master index and reports success through
 * onSetTerminalParamSucc. MposCommandFactory.setTermParam turns the TermParam into command bytes
 * when buildRequest runs. transmit only logs.
 */
package com.dorsaza.umsicc.driver.action.termparam;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.TermParam;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class SetTermParamAction extends InstructionAction {

    private static final String TAG = "GetTermParamAction";
    /**
     * The TermParam is held by reference and converted only in buildRequest, so edits made to it
     * before then are included in the request.
     */
    private TermParam termParamToSet;
    private int masterIndex;

    public SetTermParamAction(LandiCommunication communication, BaseListener listener, int masterIndex,
                              TermParam paramToSet) {
        super(communication, listener);
        this.termParamToSet = paramToSet;
        this.masterIndex = masterIndex;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onSetTerminalParamSucc();
    }

    @Override
    public void transmit(byte[] info) {
        Log.d(TAG, "Set param success");
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().setTermParam(masterIndex, termParamToSet);
    }

}
