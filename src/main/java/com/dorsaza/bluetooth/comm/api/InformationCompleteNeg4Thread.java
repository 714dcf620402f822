/*
 * Delivers the stored string to the connect listener's onInformation first, then calls onComplete
 * with code -4 and a null parameter, from a separate thread.
 */
package com.dorsaza.bluetooth.comm.api;

class InformationCompleteNeg4Thread extends Thread {
    final BluetoothManager manager;
    private final String info;

    InformationCompleteNeg4Thread(BluetoothManager manager, String str) {
        this.manager = manager;
        this.info = str;
    }

    @Override
    public void run() {
        this.manager.connectListener.onInformation(this.info);
        this.manager.connectListener.onComplete(-4, null);
    }
}
