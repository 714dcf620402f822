/*
 * Runs on the callback thread's looper and passes each data array that ControlHandler sends as
 * message 1 to the manager's commListener.onReceive. The listener therefore runs on this thread,
 * not on the control thread.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class CallbackHandler extends Handler {

    final CallbackThread thread;

    CallbackHandler(CallbackThread parent){
        this.thread = parent;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
        if(msg.what == 1){
            byte[] data = (byte[])msg.obj;
            Log.d("BluetoothCommManager_raw", "Callback data len=" + data.length);
            if (thread.manager.commListener != null)
                thread.manager.commListener.onReceive(data);
        }
    }
}
