/*
 * Clears the industry id stored under a key index on the reader. buildRequest sends the index
 * through the command factory, and onResponse only logs. onSuccessEmvL1Cmd reports completion with
 * no value.
 */
package com.dorsaza.umsicc.driver.action.industryid;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

/**
 * Removal of industry number
 */
public class ClearIndustryIdAction extends InstructionAction {

    private int keyIndex;

    public ClearIndustryIdAction(DeviceCommunication communication, BaseListener listener, int keyIndex) {
        super(communication, listener);
        // Sets the inherited logTag field here, where several sibling actions keep a TAG constant
        // instead.
        logTag = "ClearIndustryIdAction";
        this.keyIndex = keyIndex;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onClearIndustryIdSucc();
    }

    @Override
    public void onResponse(byte[] data) {
        logDebug("ClearIndustryId success");
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().clearIndustryId(this.keyIndex);
    }
}
