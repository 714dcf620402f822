/*
 * Reports error code -6 to the manager's secondaryDownloadListener, not the main download
 * listener, on its own thread, doing nothing if it is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg6Thread extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg6Thread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.secondaryDownloadListener != null) {
            this.manager.secondaryDownloadListener.onDownloadError(-6);
        }
    }
}
