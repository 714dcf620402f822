/*
 * Reads the stored settlement info for one transaction type from the device and hands it to the
 * EmvL1CmdListener. transmit parses the reply as TLV and fills the settlementInfo field, and
 * onSuccessEmvL1Cmd then passes that field on, so it holds a value only once a reply has been
 * parsed. An error reply with code 36386 is answered with an empty SettlementInfo instead of going
 * down the normal error path.
 */
package com.dorsaza.umsicc.driver.action.settlement;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.SettlementInfo;
import com.dorsaza.umsicc.driver.CurrentActionHolder;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.SettlementInfoHelper;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

public class GetSettlementInfoAction extends InstructionAction {

    private int transactionType;
    private SettlementInfo settlementInfo;

    public GetSettlementInfoAction(LandiCommunication communication, BaseListener listener, int transactionType) {
        super(communication, listener);
        this.logTag = "GetSettlementInfoAction";
        this.transactionType = transactionType;
    }

    @Override
    protected void handleErrorResponse(int responseCode, byte[] responseError) {
        // no stored settlement info: report an empty one
        if (responseCode == 36386) {
            // The current action is cleared before the listener is answered directly, because this
            // branch skips super.handleErrorResponse.
            CurrentActionHolder.setCurrentAction(null);
            ((EmvL1CmdListener) listener).onGetSettlementInfo(new SettlementInfo());
        } else {
            super.handleErrorResponse(responseCode, responseError);
        }
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onGetSettlementInfo(settlementInfo);
    }

    @Override
    public void transmit(byte[] data) {
        logDebug("Get settlement info success");

        // A reply without tag FF5E yields an empty SettlementInfo rather than null; otherwise the
        // tag's value bytes are decoded by SettlementInfoHelper.fromBytes.
        TlvItem settlementInfoTlvItem = TlvParser.parse(data).get("FF5E");
        settlementInfo = settlementInfoTlvItem == null ? new SettlementInfo() : SettlementInfoHelper.fromBytes(settlementInfoTlvItem.getValue());
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().getSettlementInfo(transactionType);
    }
}
