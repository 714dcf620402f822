/*
 * Reads the industry id stored under a key index and reports it as a string to an EMV L1 command
 * listener. onResponse turns the reply bytes into industryId, which onSuccessEmvL1Cmd hands on. An
 * empty, null or all-'0' reply becomes "0". Status 0x8E22 is also reported as "0" rather than as
 * an error.
 */
package com.dorsaza.umsicc.driver.action.industryid;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.CurrentActionHolder;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

/**
 * Get industry number
 */
public class GetIndustryIdAction extends InstructionAction {

    private static final String DEFAULT_INDUSTRY_ID = "0";
    private int keyIndex;
    private String industryId;

    public GetIndustryIdAction(DeviceCommunication communication, BaseListener listener, int keyIndex) {
        super(communication, listener);
        logTag = "GetIndustryIdAction";
        this.keyIndex = keyIndex;
    }

    @Override
    protected void handleErrorResponse(int errorCode, byte[] additionalData) {
        //0x8E22 is reported as the default industry id rather than as an error
        if(errorCode == 0x8e22) {
            // super.handleErrorResponse is skipped on this branch, so the current action is
            // cleared here before the listener is called. The cast requires the listener to be an
            // EmvL1CmdListener.
            CurrentActionHolder.setCurrentAction(null);
            ((EmvL1CmdListener) listener).onGetIndustryId(DEFAULT_INDUSTRY_ID);
        } else {
            super.handleErrorResponse(errorCode, additionalData);
        }
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onGetIndustryId(industryId);
    }

    @Override
    public void onResponse(byte[] data) {
        logDebug("GetIndustryId success");
        String indId = DEFAULT_INDUSTRY_ID;
        if (data != null && data.length != 0) {

             // For example, the bytes "000" give "0", while "0105" is kept whole with its zeros.
             // Kept bytes are decoded with the platform default charset.
             boolean isDefault = true;
             for (byte b : data) {
                if(b != (byte)'0') {
                    isDefault = false;
                    break;
                }
            }
            if(!isDefault) {
                indId = new String(data);
            }
        }

        industryId = indId;
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().getIndustryId(keyIndex);
    }
}
