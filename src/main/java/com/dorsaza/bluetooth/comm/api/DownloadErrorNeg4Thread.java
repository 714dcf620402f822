/*
 * Passes error code -4 to the manager's downloadListener.onDownloadError on its own thread, and
 * does nothing if the listener is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg4Thread extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg4Thread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.downloadListener != null) {
            this.manager.downloadListener.onDownloadError(-4);
        }
    }
}
