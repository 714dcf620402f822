/*
 * Runs on its own thread: reportListener first receives str as information, then onComplete with
 * code -2 and a null parameter.
 */
package com.dorsaza.bluetooth.comm.api;

class ReportInfoFailTwoThread extends Thread {

    final BluetoothCommManagerNoAck manager;
    private final String str;

    ReportInfoFailTwoThread(BluetoothCommManagerNoAck manager, String str) {
        this.manager = manager;
        this.str = str;
    }

    @Override
    public void run() {
        manager.reportListener.onInformation(str);
        manager.reportListener.onComplete(-2, null);
    }
}
