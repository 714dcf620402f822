/*
 * Thread whose run() reports download error code -12 to the manager's downloadListener, read at
 * run time; nothing happens without a listener.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg12Notifier extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg12Notifier(BluetoothManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-12);
            return;
        }
    }
}
