/*
 * Reports progress as packetIndex + 1 + packetCount out of totalPacketCount, read when run
 * executes; for example, index 2 with count 10 reports 13 of the total.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadProgressPlusOneThread extends Thread {
    final BluetoothManager manager;

    DownloadProgressPlusOneThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.downloadListener != null) {
            this.manager.downloadListener.onDownloadProgress(this.manager.packetIndex + 1 + this.manager.packetCount, this.manager.totalPacketCount);
        }
    }
}
