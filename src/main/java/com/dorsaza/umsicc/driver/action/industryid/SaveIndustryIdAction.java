/*
 * Stores an industry id string under a key index on the reader and reports success to an EMV L1
 * command listener with no value. The string is kept from the constructor and only turned into
 * bytes when buildRequest runs. onResponse just logs.
 */
package com.dorsaza.umsicc.driver.action.industryid;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

/**
 * Preservation of industry numbers
 */
public class SaveIndustryIdAction extends InstructionAction {

    private int keyIndex;
    private String industryIdValue;

    public SaveIndustryIdAction(DeviceCommunication communication, BaseListener listener, int keyIndex, String industryIdValue) {
        super(communication, listener);
        logTag = "SaveIndustryIdAction";
        this.industryIdValue = industryIdValue;
        this.keyIndex = keyIndex;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onSaveIndustryIdSucc();
    }

    @Override
    public void onResponse(byte[] data) {
        logDebug("SaveIndustryId success");
    }

    @Override
    protected Instruction buildRequest() {
        // getBytes uses the platform default charset, and industryIdValue must be non-null at this
        // point.
        return MposCommandFactory.getInstance().saveIndustryId(this.keyIndex, industryIdValue.getBytes());
    }

}
