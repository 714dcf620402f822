/*
 * Calls the listener's onTimeout from a separate thread, for a connect timeout; nothing happens
 * when the manager has no listener.
 */
package com.dorsaza.bluetooth.comm.api;

class ConnectTimeoutNotifier extends Thread {
    final CommHandler commHandler;

    ConnectTimeoutNotifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.listener != null) {
            this.commHandler.commManager.manager.listener.onTimeout();
        }

    }
}
