/*
 * Calls prepare on the manager's commChannel on its own thread, then opens openCondition once
 * prepare has returned.
 */
package com.dorsaza.bluetooth.comm.api;

class OpenDeviceRetryThread extends Thread {
    final BluetoothManager manager;

    OpenDeviceRetryThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.commChannel.prepare();
        this.manager.openCondition.open();
    }
}
