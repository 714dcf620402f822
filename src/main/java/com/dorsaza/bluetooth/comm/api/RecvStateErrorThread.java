/*
 * Reports error 11, with a message asking for the command to be sent again, to the comm listener
 * reached via handler.looperThread.manager, only when that listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class RecvStateErrorThread extends Thread {
    final CommHandler handler;

    RecvStateErrorThread(CommHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.handler.looperThread.manager.commListener != null) {
            this.handler.looperThread.manager.commListener.onError(11, "Recving StateExchage state error,prompt send command again.");
        }
    }
}
