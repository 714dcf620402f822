/*
 * Loads one key into the device with the factory's loadMacControlKey instruction, built from the
 * stored index, type, key data and check value. transmit only logs the reply. A successful
 * exchange reports onLoadWorkKeySucc to an EmvL1CmdListener, while the success callbacks for the
 * communication, parameter-setting and trade listener kinds do nothing. A caller holding one of
 * those listener kinds therefore gets no success notice from this action.
 */
package com.dorsaza.umsicc.driver.action;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class LoadMacControlKeyAction extends InstructionAction {

    private static final String TAG = "LoadMacControlKeyAction";
    private int keyIndex;
    private int keyType;
    private String keyData;
    private String checkValue;

    public LoadMacControlKeyAction(LandiCommunication comm, BaseListener listener,
                                   int keyIndex, int keyType, String keyData, String checkValue) {
        super(comm, listener);
        this.keyIndex = keyIndex;
        this.keyType = keyType;
        this.keyData = keyData;
        this.checkValue = checkValue;
    }

    @Override
    protected void onSuccessCommunication(CommunicationListener listener) {
        // do nothing
    }

    @Override
    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {
        // This is the same callback the other key-loading actions in this package use, so the
        // listener cannot tell from this call alone which key was loaded.
        listener.onLoadWorkKeySucc();
    }

    @Override
    protected void onSuccessPbocParamSet(PbocParamSetListener listener) {
        // do nothing
    }

    @Override
    protected void onSuccessPbocTrade(PbocTradeListener listener) {
        // do nothing
    }

    @Override
    public void transmit(byte[] frameData) {
        // The frame content is not inspected and no field is set, so nothing read from the reply
        // affects what gets reported.
        Log.d(TAG, "Load master control key success");
    }

    @Override
    protected Instruction buildRequest() {
        // The four fields are passed as given; nothing here checks their length or format.
        return MposCommandFactory.getInstance().loadMacControlKey(keyIndex, keyType, keyData,
                checkValue);
    }
}
