/*
 * Fetches one stored sign-info record from the device and passes the decoded SignInfo to the
 * EmvL1CmdListener. The record is looked up either by a BCD-encoded PAN or by a record index. The
 * constructor used decides the lookup: buildRequest prefers the PAN bytes when present, falls back
 * to a non-negative index, and otherwise returns null. transmit decodes the reply with
 * SignInfoHelper into the signInfo field that onSuccessEmvL1Cmd reports.
 */
package com.dorsaza.umsicc.driver.action.signinfo;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.chinaums.umsicc.api.param.SignInfo;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.SignInfoHelper;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public class GetSignInfoAction extends InstructionAction {
    private static final String TAG = "GetSignInfoAction";
    private SignInfo signInfo;
    private int sequence;
    /**
     * -1 means no index was given. The PAN constructor leaves it at -1, so buildRequest takes the
     * index branch only when the index constructor was called with 0 or more.
     */
    private int recordIndex = -1;
    private byte[] bcdData;

    @SuppressWarnings("unused")
    public GetSignInfoAction(LandiCommunication communication, BaseListener listener, int sequence, int index) {
        super(communication, listener);
        this.sequence = sequence;
        this.recordIndex = index;
    }

    public GetSignInfoAction(LandiCommunication communication, BaseListener listener, int sequence, String bcdPan) {
        super(communication, listener);
        this.sequence = sequence;
        this.bcdData = ByteUtils.toBCDDataBytes(bcdPan);
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onGetSignInfo(signInfo);
    }

    @Override
    public void transmit(byte[] info) {
        if (null == info) {
            // On a null reply signInfo keeps its previous value, which is null unless it was set
            // earlier, and that value is what onSuccessEmvL1Cmd passes on.
            Log.e(TAG, "no record data");
            return;
        }
        signInfo = SignInfoHelper.fromBytes(info);
    }

    @Override
    protected Instruction buildRequest() {
        if (null != bcdData)
            return MposCommandFactory.getInstance().getSignInfo(sequence, bcdData);
        else if (recordIndex >= 0) {
            return MposCommandFactory.getInstance().getSignInfoByIndex(sequence, recordIndex);
        } else
            return null;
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
