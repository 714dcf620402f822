/*
 * Reports error code 13, "Cancel failed.", to the manager's listener on a separate thread, and
 * does nothing when no listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class CancelFailedNotifier extends Thread {
    final CommHandler commHandler;

    CancelFailedNotifier(CommHandler commHandler) {
        this.commHandler = commHandler;
    }

    @Override
    public void run() {
        if (this.commHandler.commManager.manager.listener != null) {
            this.commHandler.commManager.manager.listener.onError(13, "Cancel failed.");
        }

    }
}
