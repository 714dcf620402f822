/*
 * Runs manager.channelThread.cancel() off the caller's thread, then opens cancelFinishedCondition
 * once cancel() has returned.
 */
package com.dorsaza.bluetooth.comm.api;

class CloseOpenThreadC extends Thread {

    final BluetoothCommManager2 manager;

    CloseOpenThreadC(BluetoothCommManager2 parent){this.manager = parent;}

    @Override
    public void run(){
        manager.channelThread.cancel();
        manager.cancelFinishedCondition.open();
    }
}
