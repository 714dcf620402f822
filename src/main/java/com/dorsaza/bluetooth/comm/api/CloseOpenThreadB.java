/*
 * Cancels manager.channelThread on its own thread and opens cancelFinishedCondition only after
 * that cancel() call returns.
 */
package com.dorsaza.bluetooth.comm.api;

class CloseOpenThreadB extends Thread {

    final BluetoothCommManager2 manager;

    CloseOpenThreadB(BluetoothCommManager2 parent){
        this.manager = parent;
    }

    @Override
    public void run(){
        manager.channelThread.cancel();
        manager.cancelFinishedCondition.open();
    }
}
