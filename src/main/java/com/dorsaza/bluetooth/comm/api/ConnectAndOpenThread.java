/*
 * Calls deviceHelper.open() on this worker thread; openCondition is opened only after open()
 * returns, never before it or in parallel.
 */
package com.dorsaza.bluetooth.comm.api;

/**
 * 打开设备耗时，在子线程中打开设备，最后释放锁
 *
 */
class ConnectAndOpenThread extends Thread {

    final BluetoothCommManagerNoAck manager;

    ConnectAndOpenThread(BluetoothCommManagerNoAck manager){
        this.manager = manager;
    }
    
    @Override
    public void run(){
        manager.deviceHelper.open();
        manager.openCondition.open();
    }
}
