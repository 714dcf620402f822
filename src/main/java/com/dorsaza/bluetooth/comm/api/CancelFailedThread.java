/*
 * Sends error 13 with the text "Cancel failed." to the comm listener reached through
 * handler.looperThread.manager, and does nothing when that listener is null.
 */
package com.dorsaza.bluetooth.comm.api;

class CancelFailedThread extends Thread {
    final CommHandler handler;

    CancelFailedThread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.handler.looperThread.manager.commListener != null) {
            this.handler.looperThread.manager.commListener.onError(13, "Cancel failed.");
        }
    }
}
