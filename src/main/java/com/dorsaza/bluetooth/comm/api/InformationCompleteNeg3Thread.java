/*
 * Sends the stored text to the manager's connect listener through onInformation, then ends with
 * onComplete(-3, null), in that order, on its own thread.
 */
package com.dorsaza.bluetooth.comm.api;

class InformationCompleteNeg3Thread extends Thread {
    final BluetoothManager manager;
    private final String info;

    InformationCompleteNeg3Thread(BluetoothManager manager, String str) {
        this.manager = manager;
        this.info = str;
    }

    @Override
    public void run() {
        this.manager.connectListener.onInformation(this.info);
        this.manager.connectListener.onComplete(-3, null);
    }
}
