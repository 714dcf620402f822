/*
 * Step that fetches transaction data for the owner's flow tag and decides what follows. In the
 * full flow it records the verify type and card number on the owner, then goes either to PIN entry
 * or straight to the final continue-trade step. In the simple flow the same reply is parsed
 * directly as the final result.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

class VerifyTypeStep extends BaseAction {

    final PbocTradeAction owner;

    // 获取交易数据和验证方式
    public VerifyTypeStep(PbocTradeAction owner) {
        super(new PbocTransactionDataAction(owner.communication, owner.listener, owner.flowTag));
        this.owner = owner;
    }

    @Override
    public void onResponse(byte[] data) {
        if (owner.fullFlow) {
            try {
                ((PbocTransactionDataAction) driver).transmit(data);
            } catch (Exception e) {
                owner.reportError("完整流程，EMV交易处理终端返回的数据错误: " + ByteUtils.toHexString(data));
                return;
            }
            owner.verifyType = ((PbocTransactionDataAction) driver).getVerifyType();
            owner.cardInfo = ((PbocTransactionDataAction) driver).getCardNumber();
            // Transaction type 98 skips the switch below, so no PIN is requested even when the
            // verify type is TYPE_PIN.
            if (owner.txnType == 98) {
                // 交易类型为98时直接进入下一步
                owner.currentStep = new PbocResponseStep(owner, owner.verifyType, 1, null);
                owner.currentStep.execute();
                return;
            }
            switch (owner.verifyType) {
                case PbocTransactionDataAction.TYPE_PIN:
                    // PIN entry is built with the owner's PIN input mode; verifyType itself is
                    // reused later by PinVerifyStep.
                    owner.currentStep = new PinVerifyStep(owner, owner.pinType);
                    owner.currentStep.execute();
                    break;
                case PbocTransactionDataAction.TYPE_PLAIN_PIN:
                    // These branches only report an error and execute no next step, so no further
                    // instruction is sent.
                    owner.listener.onError(0, "暂不支持脱机PIN");
                    break;
                case PbocTransactionDataAction.TYPE_CERT:
                    owner.listener.onError(0, "暂不支持证件验证");
                    break;
                default:
                    // An unknown type is only logged; no listener call and no next step follow.
                    Log.e(owner.logTag, "unknown verify type " + owner.verifyType);
                    break;
            }
        } else {
            // 简单流程
            ContinueTradeAction instruction = new ContinueTradeAction(null, null, 0,
                    0, null);
            owner.processResponse(data, instruction);
        }
    }
}
