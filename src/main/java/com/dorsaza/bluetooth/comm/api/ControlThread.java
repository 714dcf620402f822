/*
 * Starts the control looper and publishes its ControlHandler in the static ctrlHandler, which
 * stays null until run() executes.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Looper;

class ControlThread extends Thread {

    final BluetoothCommManager2 manager;

    ControlThread(BluetoothCommManager2 parent){
        this.manager = parent;
    }

    @Override
    public void run(){
        Looper.prepare();
        BluetoothCommManager2.ctrlHandler = new ControlHandler(this);
        Looper.loop();
    }
}
