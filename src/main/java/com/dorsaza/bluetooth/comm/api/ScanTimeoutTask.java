/*
 * Timer task that ends a device search by calling the manager's stopDiscovery when the scan time
 * runs out.
 */
package com.dorsaza.bluetooth.comm.api;

import java.util.TimerTask;

class ScanTimeoutTask extends TimerTask {
    final BluetoothManager manager;

    ScanTimeoutTask(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        BluetoothLog.error("BluetoothCommManager", "ScanTimeoutTask--run()");
        this.manager.stopDiscovery();
    }
}
