/*
 * Reports error 20 with the disconnect text to the listener on a new thread, just as the
 * unsuffixed notifier does, unless no listener is registered.
 */
package com.dorsaza.bluetooth.comm.api;

class ChannelDisconnectNotifierB extends Thread {
    final CommHandler commHandler;

    ChannelDisconnectNotifierB(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.listener != null) {
            this.commHandler.commManager.manager.listener.onError(20, "Bluetooth channel disconnected");
        }

    }
}
