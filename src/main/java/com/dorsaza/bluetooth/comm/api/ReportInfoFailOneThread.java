/*
 * On a separate thread, passes str to reportListener.onInformation and afterwards completes the
 * report with code -1 and a null parameter.
 */
package com.dorsaza.bluetooth.comm.api;

class ReportInfoFailOneThread extends Thread {

    final BluetoothCommManagerNoAck manager;
    private final String str;

    ReportInfoFailOneThread(BluetoothCommManagerNoAck manager, String str) {
        this.manager = manager;
        this.str = str;
    }

    @Override
    public void run() {
        manager.reportListener.onInformation(str);
        manager.reportListener.onComplete(-1, null);
    }
}
