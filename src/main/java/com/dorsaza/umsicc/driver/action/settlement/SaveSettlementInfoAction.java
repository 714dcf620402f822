/*
 * Writes a SettlementInfo for one transaction type to the device and reports success through
 * onSaveSettlementInfoSucc. The object given to the constructor is serialized by
 * SettlementInfoHelper.toBytes only when buildRequest runs, so changes made to it before then are
 * sent. transmit ignores the reply body.
 */
package com.dorsaza.umsicc.driver.action.settlement;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.SettlementInfo;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.SettlementInfoHelper;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class SaveSettlementInfoAction extends InstructionAction {

    private int transactionType;
    private SettlementInfo settlementInfo;

    public SaveSettlementInfoAction(LandiCommunication communication, BaseListener listener, int transactionType, SettlementInfo settlementInfo) {
        super(communication, listener);
        this.logTag = "SaveSettlementInfoAction";
        this.transactionType = transactionType;
        this.settlementInfo = settlementInfo;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onSaveSettlementInfoSucc();
    }

    @Override
    public void transmit(byte[] data) {
        logDebug("Save settlement info success");
    }

    @Override
    protected Instruction buildRequest() {
        // flowdata is the serialized settlement record, sent as the command payload together with
        // transactionType.
        byte[] flowdata = SettlementInfoHelper.toBytes(settlementInfo);
        return MposCommandFactory.getInstance().saveSettlementInfo(transactionType, flowdata);
    }
}
