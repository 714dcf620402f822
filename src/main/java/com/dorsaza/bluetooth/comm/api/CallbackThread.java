/*
 * Gives the manager a looper thread for data callbacks: run() prepares the looper and publishes a
 * CallbackHandler in manager.callbackHandler, which stays null until then.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Looper;

class CallbackThread extends Thread {

    final BluetoothCommManager2 manager;

    CallbackThread(BluetoothCommManager2 parent){
        this.manager = parent;
    }

    @Override
    public void run(){
        Looper.prepare();
        manager.callbackHandler = new CallbackHandler(this);
        Looper.loop();
    }
}
