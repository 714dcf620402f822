/*
 * Main-looper handler that turns a queued MSG_STATE_CHANGED into a listener notification. It reads
 * the monitor's state when the message runs, not when it was posted, and passes that state to
 * notifyStateChange, so listeners get the state as it stands at delivery.
 */
package com.welvilio.foreground;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class StateHandler extends Handler {

    private AppStateMonitor appStateMonitor;

    private StateHandler(Looper looper) {
        super(looper);
    }

    /**
     * The monitor reference must be set before any message arrives; the public path always
     * supplies it.
     */
    StateHandler(AppStateMonitor appStateMonitor, Looper looper) {
        this(looper);
        this.appStateMonitor = appStateMonitor;
    }

    public final void handleMessage(Message inputMessage) {
        switch (inputMessage.what) {
        case AppStateMonitor.MSG_STATE_CHANGED:
            // Despite the variable name, this is the current state at delivery time.
            ForegroundState oldState = appStateMonitor.state;
            AppStateMonitor.LOG.debug(AppStateMonitor.TAG + " App just changed foreground state to: " + appStateMonitor.state);
            appStateMonitor.notifyStateChange(oldState);
            break;
        default:
            super.handleMessage(inputMessage);
            break;
        }
    }
}
