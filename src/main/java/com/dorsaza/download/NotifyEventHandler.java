/*
 * Runs on the downloader's looper thread and turns notify messages into state that a waiting
 * downloader thread reads. Codes 1 and 3 open the downloader's send condition, with code 3 first
 * recording an error code. Code 2 copies the received bytes and length, then opens the data-read
 * condition.
 */
package com.dorsaza.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import com.dorsaza.bluetooth.comm.api.BluetoothLog;

class NotifyEventHandler extends Handler {
    final LooperThread looperThread;

    NotifyEventHandler(LooperThread th) {
        this.looperThread = th;
    }

    @Override
    public void handleMessage(Message msg) {
        BluetoothLog.d("download", "NotifyEventHandler--handle event=:" + msg.what);
        ConditionVariable conditionVariable;
        switch (msg.what) {
            case 1:
                BluetoothLog.d("download", "NotifyEventHandler--send ok");
                conditionVariable = this.looperThread.downloader.sendOkCondition;
                break;
            case 2:
                BluetoothLog.d("download", "NotifyEventHandler--received data, len=:" + msg.arg1);
                byte[] temp = (byte[]) msg.obj;
                // receiveBuffer must be at least as long as the message payload.
                for (int i = 0; i < temp.length; i++) {
                    this.looperThread.downloader.receiveBuffer[i] = temp[i];
                }
                // The length comes from arg1, not the array's length.
                this.looperThread.downloader.receivedLen = msg.arg1;
                conditionVariable = this.looperThread.downloader.dataReadCondition;
                break;
            case 3:
                BluetoothLog.d("download", "NotifyEventHandler--error happen,errorCode=" + msg.arg1);
                this.looperThread.downloader.sendFailed = msg.arg1;
                conditionVariable = this.looperThread.downloader.sendOkCondition;
                break;
            default:
                // Unknown codes open no condition.
                return;
        }
        conditionVariable.open();
    }
}
