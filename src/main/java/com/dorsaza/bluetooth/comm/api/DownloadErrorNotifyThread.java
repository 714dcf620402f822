/*
 * Reports error code -6 to BluetoothManager's downloadErrorListener on a separate thread, and does
 * nothing while that listener is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNotifyThread extends Thread {

    final BluetoothManager manager;

    DownloadErrorNotifyThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.downloadErrorListener != null) {
            manager.downloadErrorListener.onDownloadError(-6);
        }
    }
}
