/*
 * Hands the string given at construction to the manager's connect listener through onInformation,
 * run on its own thread.
 */
package com.dorsaza.bluetooth.comm.api;

class InformationThread extends Thread {
    final BluetoothManager manager;
    private final String info;

    InformationThread(BluetoothManager manager, String str) {
        this.manager = manager;
        this.info = str;
    }

    @Override
    public void run() {
        this.manager.connectListener.onInformation(this.info);
    }
}
