/*
 * Sends a clear-sign-info command for one transaction type and reports success through
 * onClearSignInfoSucc on the EmvL1CmdListener. Only onSuccessEmvL1Cmd does anything. The
 * communication, PBOC parameter and PBOC trade success hooks have empty bodies, so those listener
 * types get no success callback from this action. transmit ignores the reply.
 */
package com.dorsaza.umsicc.driver.action.signinfo;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class ClearSignInfoAction extends InstructionAction {

    private int transactionType;

    /**
     * Unlike the settlement actions, this constructor sets no logTag, so logging uses whatever
     * value the superclass leaves in it.
     */
    public ClearSignInfoAction(LandiCommunication communication, BaseListener listener, int transactionType) {
        super(communication, listener);
        this.transactionType = transactionType;
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onClearSignInfoSucc();
    }

    @Override
    public void transmit(byte[] data) {
    }


    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().clearSignInfo(transactionType);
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
