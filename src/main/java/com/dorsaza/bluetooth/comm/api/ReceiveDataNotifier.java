/*
 * Hands one received byte array to the listener's onReceive on a separate thread; nothing is
 * delivered when no listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class ReceiveDataNotifier extends Thread {
    final CommHandler commHandler;
    private final byte[] data;

    ReceiveDataNotifier(CommHandler commHandler, byte[] data) {
        this.commHandler = commHandler;
        this.data = data;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.listener != null) {
            this.commHandler.commManager.manager.listener.onReceive(this.data);
        }

    }
}
