/*
 * Runs onDownloadComplete on the manager's download listener in a separate thread; a null
 * downloadListener makes run do nothing.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadCompleteThread extends Thread {
    final BluetoothManager manager;

    DownloadCompleteThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.downloadListener != null) {
            this.manager.downloadListener.onDownloadComplete();
        }
    }
}
