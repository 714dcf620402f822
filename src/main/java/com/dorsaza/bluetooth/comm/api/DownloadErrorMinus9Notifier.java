/*
 * Sends download error -9 to the manager's downloadListener from a new thread; nothing is reported
 * when no download listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorMinus9Notifier extends Thread {
    final CommHandler commHandler;

    DownloadErrorMinus9Notifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.downloadListener != null) {
            this.commHandler.commManager.manager.downloadListener.onDownloadError(-9);
        }

    }
}
