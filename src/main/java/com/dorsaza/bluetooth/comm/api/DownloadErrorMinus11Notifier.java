/*
 * Reports download error -11 to the downloadListener from a new thread, and the call is skipped
 * when the manager has no listener.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorMinus11Notifier extends Thread {
    final CommHandler commHandler;

    DownloadErrorMinus11Notifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.downloadListener != null) {
            this.commHandler.commManager.manager.downloadListener.onDownloadError(-11);
        }

    }
}
