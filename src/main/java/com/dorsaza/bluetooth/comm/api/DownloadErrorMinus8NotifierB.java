/*
 * Passes download error -8 to the downloadListener on a separate thread, just as the unsuffixed
 * notifier does, when a listener exists.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorMinus8NotifierB extends Thread {
    final CommHandler commHandler;

    DownloadErrorMinus8NotifierB(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (commHandler.commManager.manager.downloadListener != null) {
            commHandler.commManager.manager.downloadListener.onDownloadError(-8);
        }

    }
}
