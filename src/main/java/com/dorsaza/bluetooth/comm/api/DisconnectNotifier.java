/*
 * Logs the duplex-mode disconnect, then tells the manager's listener about error 20, channel
 * disconnected, on a thread of its own; the report is skipped without a listener.
 */
package com.dorsaza.bluetooth.comm.api;

class DisconnectNotifier extends Thread {
    final CommHandler commHandler;

    DisconnectNotifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        BluetoothLog.error("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX--disconnect--");
        if (this.commHandler.commManager.manager.listener != null) {
            this.commHandler.commManager.manager.listener.onError(20, "Bluetooth channel disconnected");
        }

    }
}
