/*
 * Ends a device search when the looper gets message 1 from a stop or a timeout, calling the
 * discover callback under searchLock.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DiscoverCompleteHandler extends Handler {
    final BluetoothManager manager;

    public DiscoverCompleteHandler(BluetoothManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message message) {
        synchronized(this.manager.searchLock) {
            if (message.what == 1 && this.manager.discoverCallback != null) {
                BluetoothLog.warn("BluetoothCommManager", "complete search because stopDiscovery or timeout");
                // discoverCompleted stops a second message 1 from calling discoverComplete again
                // until the flag is cleared.
                if (!this.manager.discoverCompleted) {
                    this.manager.discoverCallback.discoverComplete();
                    this.manager.discoverCompleted = true;
                }
            }

        }
    }
}
