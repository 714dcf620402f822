/*
 * Loads a track key with the factory's loadTrackKey instruction, using the key index, type, data
 * and check value passed in. The reply is logged but not parsed. On success only an
 * EmvL1CmdListener is notified, through onLoadWorkKeySucc. The communication, parameter-setting
 * and trade success hooks do nothing, so a listener of those kinds receives no success call.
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

public class LoadTrackKeyAction extends InstructionAction {

    private static final String TAG = "LoadTrackKeyAction";
    private int keyIndex;
    private int keyType;
    private String keyData;
    private String checkValue;

    public LoadTrackKeyAction(LandiCommunication comm, BaseListener listener, int keyIndex,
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
        // The callback is shared with the other key-loading actions, so it does not identify the
        // key kind.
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
        // Nothing from the frame is parsed or kept.
        Log.d(TAG, "Load track key success");
    }

    @Override
    protected Instruction buildRequest() {
        // All four constructor values are handed to the factory unchanged, with no validation
        // here.
        return MposCommandFactory.getInstance().loadTrackKey(keyIndex, keyType, keyData,
                checkValue);
    }

}
