/*
 * Hosts a looper thread whose handler unpacks received bytes: for a BluetoothManager it installs
 * an UnpackHandler, otherwise an UnpackDataHandler on the given BluetoothCommManager.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Looper;

class UnpackDataThread extends Thread {
    final BluetoothManager manager;
    /** The manager without ACK frames, whose frames UnpackDataHandler unpacks here instead. */
    final BluetoothCommManager unpacker;

    UnpackDataThread(BluetoothManager manager) {
        this.manager = manager;
        this.unpacker = null;
    }

    UnpackDataThread(BluetoothCommManager unpacker) {
        this.manager = null;
        this.unpacker = unpacker;
    }

    @Override
    public void run() {
        // prepare must come first because UnpackHandler is built without a Looper argument and so
        // binds to this thread's looper; loop then blocks and serves messages until the looper
        // quits.
        Looper.prepare();
        if (this.manager != null) {
            this.manager.unpackHandler = new UnpackHandler(this);
        } else {
            this.unpacker.unpackHandler = new UnpackDataHandler(this);
        }
        Looper.loop();
    }
}
