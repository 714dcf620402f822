/*
 * Sends str to reportListener.onInformation, then calls onComplete with code -4 and no parameter,
 * in that order, on a separate thread.
 */
package com.dorsaza.bluetooth.comm.api;

class ReportInfoFailFourThread extends Thread {

    final BluetoothCommManagerNoAck manager;
    private final String str;

    ReportInfoFailFourThread(BluetoothCommManagerNoAck manager, String str) {
        this.manager = manager;
        this.str = str;
    }

    @Override
    public void run() {
        manager.reportListener.onInformation(str);
        manager.reportListener.onComplete(-4, null);
    }
}
