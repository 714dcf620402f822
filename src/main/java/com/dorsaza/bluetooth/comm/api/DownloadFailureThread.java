/*
 * Delivers error code -7 to the manager's downloadListener from a separate thread, doing nothing
 * if no listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadFailureThread extends Thread {

    final BluetoothCommManagerNoAck manager;

    DownloadFailureThread(BluetoothCommManagerNoAck manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-7);
        }
    }
}
