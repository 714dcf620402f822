/*
 * Reports error 8, a send in an unknown state, to the listener on its own thread, with text
 * telling the caller to close and reopen the device.
 */
package com.dorsaza.bluetooth.comm.api;

class SendStateUnknownNotifier extends Thread {
    final CommHandler commHandler;

    SendStateUnknownNotifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.listener != null) {
            this.commHandler.commManager.manager.listener.onError(8, "Sending StateUnknown Error, call closeResource and open device again.");
        }

    }
}
