/*
 * Logs a duplex-mode disconnect at error level under the BluetoothCommManager tag, then reports
 * error 20, "Bluetooth channel disconnected", to the manager's comm listener if one is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DisconnectDuplexThread extends Thread {
    final CommHandler handler;

    DisconnectDuplexThread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        BluetoothLog.error("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
        if (this.handler.looperThread.manager.commListener != null) {
            this.handler.looperThread.manager.commListener.onError(20, "Bluetooth channel disconnected");
        }
    }
}
