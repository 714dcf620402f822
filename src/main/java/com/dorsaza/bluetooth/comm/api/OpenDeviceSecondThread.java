/*
 * On a separate thread, prepares the manager's commChannel first and opens the manager's
 * openCondition only after that.
 */
package com.dorsaza.bluetooth.comm.api;

class OpenDeviceSecondThread extends Thread {
    final BluetoothManager manager;

    OpenDeviceSecondThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.commChannel.prepare();
        this.manager.openCondition.open();
    }
}
