/*
 * On its own thread, passes code -7 to downloadListener.onDownloadError; a null downloadListener
 * makes the run a no-op.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadFailureNotifyThread extends Thread {

    final BluetoothCommManagerNoAck manager;

    DownloadFailureNotifyThread(BluetoothCommManagerNoAck manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.downloadListener != null) {
            manager.downloadListener.onDownloadError(-7);
        }
    }
}
