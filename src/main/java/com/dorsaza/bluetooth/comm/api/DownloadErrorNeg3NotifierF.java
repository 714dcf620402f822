/*
 * Thread that, when run, passes error -3 to the manager's current downloadListener, and does
 * nothing if that listener is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg3NotifierF extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg3NotifierF(BluetoothManager manager) {
        super();
        this.manager = manager;
    }
    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-3);
            return;
        }
    }
}
