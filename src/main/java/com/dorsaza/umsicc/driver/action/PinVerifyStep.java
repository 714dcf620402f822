/*
 * Step that asks the device for PIN entry through a RequestPinAction. It stores the returned PIN
 * block on the owner and then moves to PbocResponseStep.
 */
package com.dorsaza.umsicc.driver.action;

import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

class PinVerifyStep extends BaseAction {

    final PbocTradeAction owner;

    // 输入密码
    public PinVerifyStep(PbocTradeAction owner, int verifyType) {
        super(new RequestPinAction(owner.communication, owner.listener, verifyType));
        this.owner = owner;
    }

    @Override
    public void onResponse(byte[] data) {
        try {
            ((RequestPinAction) driver).transmit(data);
        } catch (Exception e) {
            owner.reportError("终端返回的PIN数据错误: " + ByteUtils.toHexString(data));
            return;
        }
        owner.pinBlock = ((RequestPinAction) driver).getPin();
        // 进入下一步
        owner.currentStep = new PbocResponseStep(owner, owner.verifyType, 1, null);
        owner.currentStep.execute();
    }
}
