/*
 * Reports a disconnect during a download to downloadListener.onDownloadError with -11, on its own
 * thread, away from ControlHandler.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNotifier extends Thread {

    final ControlHandler handler;

    DownloadErrorNotifier(ControlHandler parent){
        this.handler = parent;
    }

    @Override
    public void run(){
        if(handler.thread.manager.downloadListener != null)
            handler.thread.manager.downloadListener.onDownloadError(-11);
    }
}
