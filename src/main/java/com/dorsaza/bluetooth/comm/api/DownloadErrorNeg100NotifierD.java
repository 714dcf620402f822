/*
 * Thread that, when run, passes error -100 to the manager's current downloadListener, and does
 * nothing if that listener is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg100NotifierD extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg100NotifierD(BluetoothManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-100);
            return;
        }
    }
}
