/*
 * Delivers a receive timeout through the listener's onTimeout on its own thread, and only when a
 * listener exists.
 */
package com.dorsaza.bluetooth.comm.api;

class ReceiveTimeoutNotifier extends Thread {
    final CommHandler commHandler;

    ReceiveTimeoutNotifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.listener != null) {
            this.commHandler.commManager.manager.listener.onTimeout();
        }

    }
}
