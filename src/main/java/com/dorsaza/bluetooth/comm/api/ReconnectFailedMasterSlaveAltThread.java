/*
 * Logs at error level under the BluetoothCommManager tag that a master-slave reconnect open
 * failed, then reports error 20 with the disconnected-channel text to a non-null comm listener.
 */
package com.dorsaza.bluetooth.comm.api;

class ReconnectFailedMasterSlaveAltThread extends Thread {
    final CommHandler handler;

    ReconnectFailedMasterSlaveAltThread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        BluetoothLog.error("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
        if (this.handler.looperThread.manager.commListener != null) {
            this.handler.looperThread.manager.commListener.onError(20, "Bluetooth channel disconnected");
        }
    }
}
