/*
 * On its own thread, passes error code -6 to downloadListener.onDownloadError, skipping the call
 * if downloadListener is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorThread extends Thread {

    final BluetoothCommManagerNoAck manager;

    DownloadErrorThread(BluetoothCommManagerNoAck manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-6);
        }
    }
}
