/*
 * Handler bound to the monitor's background looper that routes messages by their what code. Code 0
 * goes to handleMethodStart, code 1 goes to handleMethodEnd, and other codes are dropped. As a
 * result, all pairing of starts and ends runs on that single thread, in the order the messages
 * were sent.
 */
package com.welvilio.interact;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class InteractHandler extends Handler {
    private InteractMonitor monitor;

    InteractHandler(InteractMonitor interactMonitor, Looper looper, byte b) {
        this(interactMonitor, looper);
    }

    private InteractHandler(InteractMonitor interactMonitor, Looper looper) {
        super(looper);
        this.monitor = interactMonitor;
    }

    /**
     * The codes 0 and 1 must match InteractMonitor's MSG_METHOD_INFO and MSG_METHOD_TIME.
     */
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                this.monitor.handleMethodStart(message);
                return;
            case 1:
                this.monitor.handleMethodEnd(message);
                return;
            default:
                return;
        }
    }
}
