/*
 * Drives a multi-instruction PBOC card trade as a chain of step objects that share this action's
 * package-visible fields. The constructor installs an EmvStartStep, and execute runs the current
 * step. processFrame passes each 0x9000 reply to that step's onResponse, which fills fields such
 * as cardInfo, verifyType or pinBlock and then installs and executes the next step. The chain ends
 * in processResponse, which reports everything in one onStartTradeSuccess call. Because frames go
 * to whatever currentStep holds, each step must assign it before executing.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.CurrentActionHolder;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposResponse;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class PbocTradeAction extends InstructionAction {

    private static final String SIMPLE_FLOW_TAG = "DF710101";
    private static final String EMV_FLOW_TAG = "DF710106";

    /**
     * This is the step that the next success frame is delivered to; each step replaces it before
     * sending its instruction.
     */
    BaseAction currentStep;
    int pinType;
    byte txnType;
    boolean fullFlow;
    String flowTag;
    String cardInfo;
    int verifyType;
    String pinBlock;

    private int resultCode;
    private int resultFlag;
    private String resultData1;
    private String resultData2;

    public PbocTradeAction(LandiCommunication comm, BaseListener listener, boolean fullFlow,
                           int amountLen, byte txnType, boolean isForceOnline,
                           String amount, int pinInputMode, byte modeFlag) {
        super(comm, listener);
        logTag = "PbocTradeAction";
        pinType = pinInputMode;
        this.txnType = txnType;
        this.fullFlow = fullFlow;
        // The flow tag is sent later as the request data of the PbocTransactionDataAction in
        // VerifyTypeStep, which chooses the full or the simple flow on the device.
        flowTag = fullFlow ? EMV_FLOW_TAG : SIMPLE_FLOW_TAG;
        currentStep = new EmvStartStep(this, fullFlow, amountLen, txnType,
                isForceOnline, amount, modeFlag);
    }

    void processResponse(byte[] data, ContinueTradeAction instruction) {
        try {
            instruction.transmit(data);
        } catch (Exception e) {
            String errMsg = fullFlow ? "完整流程，EMV继续交易处理返回的数据不对: "
                    : "简单流程，EMV交易处理处理返回的数据不对: ";
            reportError(errMsg + ByteUtils.toHexString(data));
            return;
        }

        // This is reached only after a successful parse. On a parse error the method has already
        // returned above and left the holder unchanged.
        CurrentActionHolder.setCurrentAction(null);
        resultCode = instruction.getResultCode();
        resultFlag = instruction.getStatus();
        resultData1 = instruction.getDolData();
        resultData2 = instruction.getMessage();
        ((PbocTradeListener) listener).onStartTradeSuccess(cardInfo, pinBlock, resultCode,
                resultFlag, resultData1, resultData2);
    }

    void reportError(String errorMessage) {
        Log.e(logTag, errorMessage);
        notifyError(0, "终端返回的数据错误");
    }

    @Override
    public void transmit(byte[] frameData) {
        // Replies are parsed by each step's own driver, never by this composite action.
        throw new UnsupportedOperationException(logTag + " is not a single instruction action");
    }

    @Override
    public void execute() {
        logDebug("sendInstruction");
        currentStep.execute();
    }

    @Override
    protected Instruction buildRequest() {
        throw new UnsupportedOperationException(logTag + " is not a single instruction action");
    }

    @Override
    public void processFrame(MposResponse frame) {
        // SW1 and SW2 form one status word. Only 0x9000 advances the chain; any other code goes to
        // reportErrorCode and no step's onResponse runs.
        int responseCode = ByteUtils.toInt(frame.getSw1(), frame.getSw2());
        // 0x9000 表示成功
        if (responseCode == 36864) {
            currentStep.onResponse(frame.getData());
        } else {
            reportErrorCode(responseCode);
        }
    }

}
