/*
 * Sends the factory's writeM1CardData command for one M1 card block and reports success through
 * the listener's write callback. The block index and bytes from the constructor go to the factory
 * unchanged when buildRequest runs. onResponse is empty because no reply payload is read.
 */
package com.dorsaza.umsicc.driver.action.m1;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.dorsaza.umsicc.driver.InstructionAction;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposCommandFactory;

public class WriteM1CardDataAction extends InstructionAction {
    
    private final static String TAG = "WriteM1CardDataAction";

    private int blockIndex;
    private byte[] blockData;

    public WriteM1CardDataAction(DeviceCommunication communication, BaseListener listener, int blockIndex, byte[] data) {
        super(communication, listener);
        this.blockIndex = blockIndex;
        // The array is stored without a copy, so any change the caller makes before buildRequest
        // runs reaches the command.
        this.blockData = data;
    }

    @Override
    protected void onSuccessWriteM1CardData(EmvL1CmdListener.WriteM1CardDataListener listener) {
        logDebug("resultCallback:onWriteM1CardDataSucc");
        listener.onWriteM1CardDataSucc();
    }

    @Override
    protected Instruction buildRequest() {
        Log.d(TAG, "create instruction");
        return MposCommandFactory.getInstance().writeM1CardData(blockIndex, blockData);
    }

    @Override
    public void onResponse(byte[] data) {

    }
}
