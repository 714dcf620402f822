/*
 * Thread whose run() reports download error code -3 to the manager's downloadListener, read at run
 * time; nothing happens without a listener.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg3NotifierG extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg3NotifierG(BluetoothManager manager) {
        super();
        this.manager = manager;
    }
    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-3);
            return;
        }
    }
}
