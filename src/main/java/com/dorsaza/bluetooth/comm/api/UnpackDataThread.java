package com.dorsaza.bluetooth.comm.api;

import android.os.Looper;

/**
 * Gives frame unpacking its own Looper, so parsing does not run on the socket thread.
 */
class UnpackDataThread extends Thread {
    final BluetoothManager manager;

    UnpackDataThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Looper.prepare();
        // unpackHandler stays null until this runs, and ExchangeThread skips posting data while it
        // is null.
        this.manager.unpackHandler = new UnpackHandler(this);
        Looper.loop();
    }
}
