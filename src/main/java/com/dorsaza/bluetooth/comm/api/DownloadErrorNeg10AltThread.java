/*
 * Reports download error -10 to the download listener found through handler.looperThread.manager,
 * from its own thread, doing nothing if that listener is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNeg10AltThread extends Thread {
    final CommHandler handler;

    DownloadErrorNeg10AltThread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.handler.looperThread.manager.downloadListener != null) {
            this.handler.looperThread.manager.downloadListener.onDownloadError(-10);
        }
    }
}
