/*
 * Thread whose run() reports download error code -100 to the manager's downloadListener, read at
 * run time; nothing happens without a listener.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg100NotifierG extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg100NotifierG(BluetoothManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-100);
            return;
        }
    }
}
