/*
 * Sends code 12 with the text "Cancel success." through the comm listener's onError path, reached
 * via handler.looperThread.manager, and skips the call if no listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class CancelSuccessThread extends Thread {
    final CommHandler handler;

    CancelSuccessThread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.handler.looperThread.manager.commListener != null) {
            this.handler.looperThread.manager.commListener.onError(12, "Cancel success.");
        }
    }
}
