/*
 * Sends the factory's prompt-pull-out-card instruction. After a successful exchange it reports
 * onPromptPullOutCardSuccess to a PbocTradeListener; the reply content is never read.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class PromptPullOutCardAction extends InstructionAction {

    public PromptPullOutCardAction(LandiCommunication comm, BaseListener listener) {
        super(comm, listener);
        logTag = "PromptPullOutCardAction";
    }

    @Override
    protected void onSuccessPbocTrade(PbocTradeListener listener) {
        listener.onPromptPullOutCardSuccess();
    }

    @Override
    public void transmit(byte[] frameData) {
        // Only logs; nothing from the frame is kept, so the success callback carries no data.
        logDebug("PromptPullOutCard  success");
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().promptPullOutCard();
    }


}
