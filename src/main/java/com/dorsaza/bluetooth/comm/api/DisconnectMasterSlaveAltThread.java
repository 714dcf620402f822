/*
 * Logs a master-slave disconnect at error level under the BluetoothCommManager tag, then passes
 * error 20 with the disconnected-channel text to the comm listener when it is non-null.
 */
package com.dorsaza.bluetooth.comm.api;

class DisconnectMasterSlaveAltThread extends Thread {
    final CommHandler handler;

    DisconnectMasterSlaveAltThread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        BluetoothLog.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
        if (this.handler.looperThread.manager.commListener != null) {
            this.handler.looperThread.manager.commListener.onError(20, "Bluetooth channel disconnected");
        }
    }
}
