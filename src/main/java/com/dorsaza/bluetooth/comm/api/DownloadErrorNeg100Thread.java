/*
 * Sends download error -100 to the manager's download listener from a separate thread, with no
 * call made when the listener is unset.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg100Thread extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg100Thread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.downloadListener != null) {
            this.manager.downloadListener.onDownloadError(-100);
        }
    }
}
