/*
 * Powers on the IC card and returns its atr as hex to an EMV L1 command listener. buildRequest
 * supplies the command, and onResponse pulls the tag FF4F value from the TLV reply into atr.
 * onSuccessEmvL1Cmd then passes that field on, so the response must be parsed before the success
 * call, or the listener receives null. The other success hooks are empty.
 */
package com.dorsaza.umsicc.driver.action.icpower;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

public class PowerOnIcCardAction extends InstructionAction {

    private static final String TAG = "PowerOnIcCardAction";

    /**
     * Holds the hex text of the FF4F value and stays null until onResponse runs.
     */
    private String atr;

    public PowerOnIcCardAction(DeviceCommunication communication, BaseListener listener) {
        super(communication, listener);
    }

    @Override
    protected void onSuccessCommunication(CommunicationListener listener) {
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        listener.onPowerOnIcCardSucc(atr);
    }

    @Override
    protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
    }

    @Override
    protected void onSuccessPbocTrade(PbocTradeListener listener) {
    }

    @Override
    protected Instruction buildRequest() {
        return MposCommandFactory.getInstance().powerOnIcCard();
    }

    /**
     *
     * @param data
     * Reads the value of tag FF4F
     */
    @Override
    public void onResponse(byte[] data) {
        Log.d(TAG, "Power On Ic Card success");
        // The reply must hold tag FF4F. Each byte becomes two hex characters, so a 3-byte value
        // yields a 6-character string.
        atr = ByteUtils.byteArray2HexString(((TlvItem) TlvParser.parse(data).get("FF4F")).getValue());
    }
}
