/*
 * First step of the PBOC trade chain. It starts the EMV transaction through a
 * StartPbocTransactionAction, reads the application list parsed from the reply, and installs the
 * owner's next step: AID selection or fetching the verification type.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.param.AidParam;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

import java.util.List;

class EmvStartStep extends BaseAction {

    final PbocTradeAction owner;

    // 第一步，开始交易，并解析可用的应用数据
    public EmvStartStep(PbocTradeAction owner, boolean fullFlow, int amountLen, byte txnType,
                        boolean isForceOnline, String amount, byte modeFlag) {
        super(new StartPbocTransactionAction(owner.communication, owner.listener, fullFlow,
                amountLen, txnType, isForceOnline, amount, modeFlag));
        this.owner = owner;
    }

    @Override
    public void onResponse(byte[] data) {
        // A parse failure is only logged. The step still goes on and reads whatever AID list the
        // driver holds at that point.
        try {
            ((StartPbocTransactionAction) driver).transmit(data);
        } catch (Exception e) {
            Log.e(owner.logTag, "EMV开始交易返回的数据错误: " + ByteUtils.toHexString(data));
        }
        List<AidParam> aidList = ((StartPbocTransactionAction) driver).getAidList();
        // A null or empty list skips AID selection and goes straight to VerifyTypeStep. Otherwise
        // only the first entry, taken through its toString, is selected.
        if (aidList != null && aidList.size() > 0) {
            // 选择第一个应用，进入下一步
            Log.i(owner.logTag, "select first AID");
            owner.currentStep = new AidSelectStep(owner, aidList.get(0).toString());
        } else {
            owner.currentStep = new VerifyTypeStep(owner);
        }
        owner.currentStep.execute();
    }
}
