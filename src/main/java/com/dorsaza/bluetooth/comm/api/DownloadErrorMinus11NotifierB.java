/*
 * Delivers download error -11 to the manager's downloadListener on its own thread, just as the
 * unsuffixed notifier does, unless none is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorMinus11NotifierB extends Thread {
    final CommHandler commHandler;

    DownloadErrorMinus11NotifierB(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (commHandler.commManager.manager.downloadListener != null) {
            commHandler.commManager.manager.downloadListener.onDownloadError(-11);
        }

    }
}
