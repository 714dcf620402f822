/*
 * Sends the factory's subDataFromM1Card command for one M1 card block and reports success through
 * the listener's sub-data callback. The block index and bytes from the constructor go to the
 * factory unchanged when buildRequest runs. onResponse is empty because no reply payload is read.
 */
package com.dorsaza.umsicc.driver.action.m1;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class SubDataFromM1CardAction extends InstructionAction {

    private final static String TAG = "SubDataFromM1CardAction";

    private int blockIndex;
    private byte[] blockData;

    public SubDataFromM1CardAction(DeviceCommunication communication, BaseListener listener, int blockIndex, byte[] data) {
        super(communication, listener);
        this.blockIndex = blockIndex;
        // The array is stored without a copy, so any change the caller makes before buildRequest
        // runs reaches the command.
        this.blockData = data;
    }

    @Override
    protected void onSuccessSubDataFromM1Card(EmvL1CmdListener.SubDataFromM1CardListener listener) {
        logDebug("resultCallback:onSubDataFromM1CardSucc");
        listener.onSubDataFromM1CardSucc();
    }

    @Override
    protected Instruction buildRequest() {
        Log.d(TAG, "create instruction");
        return MposCommandFactory.getInstance().subDataFromM1Card(blockIndex, blockData);
    }

    @Override
    public void onResponse(byte[] data) {

    }
}
