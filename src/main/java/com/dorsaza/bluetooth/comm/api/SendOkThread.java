/*
 * Calls onSendOK on the comm listener reached through handler.looperThread.manager, from its own
 * thread, and skips the call when the listener is null.
 */
package com.dorsaza.bluetooth.comm.api;

class SendOkThread extends Thread {
    final CommHandler handler;

    SendOkThread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.handler.looperThread.manager.commListener != null) {
            this.handler.looperThread.manager.commListener.onSendOK();
        }
    }
}
