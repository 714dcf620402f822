/*
 * Thread whose run() reports download error code -15 to the manager's downloadListener, read at
 * run time; nothing happens without a listener.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg15Notifier extends Thread {
    final BluetoothManager manager;

    DownloadErrorNeg15Notifier(BluetoothManager manager) {
        super();
        this.manager = manager;
    }
    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-15);
            return;
        }
    }
}
