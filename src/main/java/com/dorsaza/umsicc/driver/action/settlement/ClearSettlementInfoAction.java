/*
 * Asks the device to clear its stored settlement info for one transaction type. buildRequest gets
 * the instruction from MposCommandFactory, transmit only logs the reply, and onSuccessEmvL1Cmd
 * reports success through onClearSettlementInfoSucc.
 */
package com.dorsaza.umsicc.driver.action.settlement;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class ClearSettlementInfoAction extends InstructionAction {

    private int transactionType;

    public ClearSettlementInfoAction(LandiCommunication communication, BaseListener listener, int transactionType) {
        super(communication, listener);
        this.logTag = "ClearSettlementInfoAction";
        this.transactionType = transactionType;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onClearSettlementInfoSucc();
    }

    @Override
    public void transmit(byte[] data) {
        // The reply body is not read: the data argument is ignored and only a debug line is
        // written.
        logDebug("Clear settlement info success");
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().clearSettlementInfo(transactionType);
    }
}
