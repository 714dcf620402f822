/*
 * Handles message 2 from the reader thread by passing its bytes to the manager's frame unpacker,
 * and turns a FrameException into event 7 on eventHandler.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Handler;
import android.os.Message;

class UnpackHandler extends Handler {
    final UnpackDataThread thread;

    UnpackHandler(UnpackDataThread thread) {
        this.thread = thread;
    }

    @Override
    public void handleMessage(Message message) {
        BluetoothLog.warn("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + message.arg1);
        if (message.what == 2) {
            byte[] data = (byte[])message.obj;
            BluetoothLog.warn("BluetoothCommManager", "data len=" + data.length);

            try {
                // thread.manager is set here, because UnpackDataThread builds this handler only
                // when it was given a BluetoothManager; the full array length is used since
                // ExchangeThread sizes the array to the bytes read.
                this.thread.manager.UnPackBluetoothFrame(data, data.length);
            } catch (FrameException e) {
                BluetoothLog.error("BluetoothCommManager", e.toString());
                if (BluetoothManager.eventHandler != null) {
                    Message errorMessage = BluetoothManager.eventHandler.obtainMessage();
                    errorMessage.arg1 = 7;
                    errorMessage.obj = null;
                    errorMessage.sendToTarget();
                }
            }
        }

    }
}
