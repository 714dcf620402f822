/*
 * Loads a master key into the device through the factory's loadMasterKey instruction, using the
 * index, type, key data and check value given at construction. The reply is only logged. Success
 * is reported as onLoadWorkKeySucc, and only to an EmvL1CmdListener; the communication,
 * parameter-setting and trade success callbacks are left empty, so those listeners hear nothing on
 * success.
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

public class LoadMasterKeyAction extends InstructionAction {

    private static final String TAG = "LoadMasterKeyAction";
    private int keyIndex;
    private int keyType;
    private String keyData;
    private String checkValue;

    public LoadMasterKeyAction(LandiCommunication comm, BaseListener listener, int keyIndex,
                               int keyType, String keyData, String checkValue) {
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
        // This shares its callback with the PIN, track and MAC key actions, so the listener cannot
        // tell the key kinds apart from this call.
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
        // The reply bytes are ignored; no field is set from them.
        Log.d(TAG, "Load master key success");
    }

    @Override
    protected Instruction buildRequest() {
        // Key index, type, data and check value go to the factory unchanged; no check on them
        // happens here.
        return MposCommandFactory.getInstance().loadMasterKey(keyIndex, keyType, keyData,
                checkValue);
    }

}
