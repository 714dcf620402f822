/*
 * Runs manager.stopScan() on the Timer's background thread instead of the thread that scheduled
 * the task.
 */
package com.dorsaza.bluetooth.comm.api;

import java.util.TimerTask;

class ScanTimeoutTask2 extends TimerTask {

    final BluetoothCommManager2 manager;

    ScanTimeoutTask2(BluetoothCommManager2 parent){this.manager = parent;}

    @Override
    public void run(){
        BluetoothLog.error("BluetoothCommManager_raw","ScanTimeoutTask--run()");
        //定时器到时，停止扫描。
        manager.stopScan();
    }
}
