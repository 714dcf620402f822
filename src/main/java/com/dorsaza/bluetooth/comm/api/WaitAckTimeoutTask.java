/*
 * Timer task fired when an acknowledgement wait expires; it posts event 5 only if the device state
 * is 3 or 5.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Message;

import java.util.TimerTask;

class WaitAckTimeoutTask extends TimerTask {
    final BluetoothManager manager;

    WaitAckTimeoutTask(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.stateLock.lock();
        BluetoothLog.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + this.manager.getDeviceState());
        // stateLock is held across the state check and the post, so a state change made under the
        // same lock cannot slip in between.
        if (this.manager.getDeviceState() == 3 || this.manager.getDeviceState() == 5) {
            if (BluetoothManager.eventHandler != null) {
                BluetoothLog.warn("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                Message message = BluetoothManager.eventHandler.obtainMessage();
                message.arg1 = 5;
                message.obj = null;
                message.sendToTarget();
            }
        }

        this.manager.stateLock.unlock();
    }
}
