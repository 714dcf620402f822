/*
 * Loads a PIN key through the factory's loadPinKey instruction, built from the stored index, type,
 * key data and check value. transmit logs and keeps nothing from the reply. After a successful
 * exchange an EmvL1CmdListener receives onLoadWorkKeySucc. The other three success callbacks are
 * empty, so only that listener kind is told of success.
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

public class LoadPinKeyAction extends InstructionAction {

    private static final String TAG = "LoadPinKeyAction";
    private int keyIndex;
    private int keyType;
    private String keyData;
    private String checkValue;

    public LoadPinKeyAction(LandiCommunication comm, BaseListener listener, int keyIndex,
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
        // This is the same callback as for the master, track and MAC key loads, so the key kind is
        // not visible to the listener from this call.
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
        // No part of the frame is read or stored.
        Log.d(TAG, "Load pin key success");
    }

    @Override
    protected Instruction buildRequest() {
        // The values are forwarded as they were given; any format rules are left to the factory
        // and the device.
        return MposCommandFactory.getInstance().loadPinKey(keyIndex, keyType, keyData,
                checkValue);
    }

}
