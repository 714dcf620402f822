/*
 * Calls onDownloadComplete on the manager's download listener from its own thread, and does
 * nothing when no download listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadCompleteRetryThread extends Thread {
    final BluetoothManager manager;

    DownloadCompleteRetryThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.downloadListener != null) {
            this.manager.downloadListener.onDownloadComplete();
        }
    }
}
