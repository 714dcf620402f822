/*
 * Sends download error -10 to the manager's downloadListener on a separate thread; when no
 * download listener is registered it does nothing.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorMinus10Notifier extends Thread {
    final CommHandler commHandler;

    DownloadErrorMinus10Notifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.downloadListener != null) {
            this.commHandler.commManager.manager.downloadListener.onDownloadError(-10);
        }

    }
}
