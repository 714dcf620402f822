/*
 * Reports download progress as packetIndex + 1 of packetCount, both read when run executes, so
 * index 0 with 5 packets reports 1 of 5; a null listener is skipped.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadProgressThread extends Thread {
    final BluetoothManager manager;

    DownloadProgressThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.downloadListener != null) {
            this.manager.downloadListener.onDownloadProgress(this.manager.packetIndex + 1, this.manager.packetCount);
        }
    }
}
