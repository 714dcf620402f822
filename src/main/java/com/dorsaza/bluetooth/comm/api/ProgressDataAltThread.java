/*
 * Passes the byte array given at construction, as the same reference, to the comm listener's
 * onProgress via handler.looperThread.manager, skipping a null listener.
 */
package com.dorsaza.bluetooth.comm.api;

class ProgressDataAltThread extends Thread {
    final CommHandler handler;
    private final byte[] data;

    ProgressDataAltThread(CommHandler handler, byte[] data) {
        this.handler = handler;
        this.data = data;
    }

    @Override
    public void run() {
        if (this.handler.looperThread.manager.commListener != null) {
            this.handler.looperThread.manager.commListener.onProgress(this.data);
        }
    }
}
