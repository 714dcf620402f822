/*
 * Sends an M1 card authentication built from an auth model and reports success through the
 * listener's auth callback. buildRequest hands the model to the command factory as it is, and this
 * class checks none of its fields. onResponse reads nothing, so success carries no value.
 */
package com.dorsaza.umsicc.driver.action.m1;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.M1CardAuthModel;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

/**
 * AuthM1Card
 */
public class AuthM1CardAction extends InstructionAction {

    private final static String TAG = "AuthM1CardAction";

    private M1CardAuthModel authModel;

    public AuthM1CardAction(DeviceCommunication communication,
                            BaseListener listener, M1CardAuthModel authModel) {
        super(communication, listener);
        this.authModel = authModel;
    }

    @Override
    protected void onSuccessAuthM1Card(EmvL1CmdListener.AuthM1CardListener listener) {
        logDebug("resultCallback:onAuthM1CardSucc");
        listener.onAuthM1CardSucc();
    }

    @Override
    protected Instruction buildRequest() {
        Log.d(TAG, "create instruction");
        // The model is passed to the factory only when buildRequest runs, not when the action is
        // constructed.
        return MposCommandFactory.getInstance().authM1Card(this.authModel);
    }

    @Override
    public void onResponse(byte[] data) {

    }
}
