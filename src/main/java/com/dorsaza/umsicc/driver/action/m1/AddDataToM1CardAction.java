/*
 * Sends the factory's addDataToM1Card command for one M1 card block and reports success through
 * the listener's add-data callback. The block index and bytes from the constructor go to the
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

public class AddDataToM1CardAction extends InstructionAction {

    private final static String TAG = "AddDataToM1CardAction";

    private int blockIndex;
    private byte[] blockData;

    public AddDataToM1CardAction(
            DeviceCommunication communication,
            BaseListener listener,
            int blockIndex,
            byte[] data) {
        super(communication, listener);
        this.blockIndex = blockIndex;
        // The array is stored without a copy, so any change the caller makes before buildRequest
        // runs reaches the command.
        this.blockData = data;
    }

    @Override
    protected void onSuccessAddDataToM1Card(EmvL1CmdListener.AddDataToM1CardListener listener) {
        logDebug("resultCallback:onAddDataToM1CardSucc");
        listener.onAddDataToM1CardSucc();
    }

    @Override
    protected Instruction buildRequest() {
        Log.d(TAG, "create instruction");
        return MposCommandFactory.getInstance().addDataToM1Card(this.blockIndex, this.blockData);
    }

    @Override
    public void onResponse(byte[] data) {

    }
}
