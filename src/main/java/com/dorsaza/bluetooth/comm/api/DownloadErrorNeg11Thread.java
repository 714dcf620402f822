/*
 * Passes error code -11 to onDownloadError on the download listener reached via
 * handler.looperThread.manager, skipping the call when it is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg11Thread extends Thread {
    final CommHandler handler;

    DownloadErrorNeg11Thread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.handler.looperThread.manager.downloadListener != null) {
            this.handler.looperThread.manager.downloadListener.onDownloadError(-11);
        }
    }
}
