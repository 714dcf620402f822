/*
 * Runs the manager's initializer and then opens its channel on a new thread, so initialization
 * always comes before the open.
 */
package com.dorsaza.bluetooth.comm.api;

class StartupThread extends Thread {
    final BluetoothManager manager;

    StartupThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.initializer.initialize();
        this.manager.channel.open();
    }
}
