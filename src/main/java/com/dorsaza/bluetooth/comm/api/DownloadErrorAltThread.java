/*
 * Reports error code -6 to the manager's downloadListener on a separate thread; nothing happens
 * when no listener is registered.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorAltThread extends Thread {

    final BluetoothCommManagerNoAck manager;

    DownloadErrorAltThread(BluetoothCommManagerNoAck manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-6);
        }
    }
}
