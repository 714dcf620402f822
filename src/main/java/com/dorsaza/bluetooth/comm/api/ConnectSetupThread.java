/*
 * Runs the manager's setupWorker on a separate thread, then opens setupCondition so code waiting
 * on it resumes only afterwards.
 */
package com.dorsaza.bluetooth.comm.api;

class ConnectSetupThread extends Thread {
    final BluetoothManager manager;

    ConnectSetupThread(BluetoothManager manager) {
        super();
        this.manager = manager;
    }
    @Override
    public void run() {
        this.manager.setupWorker.execute();
        this.manager.setupCondition.open();
    }
}
