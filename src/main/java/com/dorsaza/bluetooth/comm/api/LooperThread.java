/*
 * Prepares a Looper on this thread, stores a new CommHandler in the static
 * BluetoothManager.handler, then runs Looper.loop, which blocks until the looper quits.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Looper;

class LooperThread extends Thread {
    final BluetoothManager manager;

    LooperThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Looper.prepare();
        BluetoothManager.handler = new CommHandler(this);
        Looper.loop();
    }
}
