/*
 * Reports download error code -8 to the manager's downloadListener from a thread of its own,
 * skipping the call without a listener.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorMinus8Notifier extends Thread {
    final CommHandler commHandler;

    DownloadErrorMinus8Notifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.downloadListener != null) {
            this.commHandler.commManager.manager.downloadListener.onDownloadError(-8);
        }

    }
}
