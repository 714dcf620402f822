/*
 * Reports download progress to downloadListener as the count done and the total, both read when
 * run() executes; downloadIndex 4 with total 10 reports 5 of 10.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadProgressNotifier extends Thread {
    final BluetoothManager manager;

    DownloadProgressNotifier(BluetoothManager manager) {
        super();
        this.manager = manager;
    }
    @Override
    public void run() {
        if (manager.downloadListener != null) {
            int lastBlockIndexPlus1 = manager.downloadIndex + 1;
            manager.downloadListener.onDownloadProgress(lastBlockIndexPlus1, manager.downloadTotal);
        }
    }
}
