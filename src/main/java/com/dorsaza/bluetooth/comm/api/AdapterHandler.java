/*
 * Fetches the default Bluetooth adapter on a looper thread and hands it to a thread waiting on the
 * manager's adapterLock.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class AdapterHandler extends Handler {
    final BluetoothManager manager;

    public AdapterHandler(BluetoothManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message message) {
        synchronized(this.manager.adapterLock) {
            // Only message code 1 acts; notify runs while adapterLock is held, as Java requires,
            // and wakes one waiter.
            if (message.what == 1) {
                this.manager.adapter = BluetoothAdapter.getDefaultAdapter();
                this.manager.adapterLock.notify();
            }

        }
    }
}
