/*
 * Timer task that posts event 14, a data wait timeout, to eventHandler while holding dataLock and
 * then stateLock.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Message;

import java.util.TimerTask;

class WaitDataTimeoutTask extends TimerTask {
    final BluetoothManager manager;

    WaitDataTimeoutTask(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Locks are taken in the order dataLock, then stateLock, and unlike the ack timeout the
        // event is posted without checking the device state.
        synchronized(this.manager.dataLock) {
            this.manager.stateLock.lock();
            if (BluetoothManager.eventHandler != null) {
                BluetoothLog.warn("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                Message message = BluetoothManager.eventHandler.obtainMessage();
                message.arg1 = 14;
                message.obj = null;
                message.sendToTarget();
            }

            this.manager.stateLock.unlock();
        }
    }
}
