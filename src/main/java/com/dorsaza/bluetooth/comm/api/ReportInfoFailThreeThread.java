/*
 * Delivers str through reportListener.onInformation before ending the report with onComplete(-3,
 * null), all from a new thread rather than the caller's.
 */
package com.dorsaza.bluetooth.comm.api;

class ReportInfoFailThreeThread extends Thread {

    final BluetoothCommManagerNoAck manager;
    private final String str;

    ReportInfoFailThreeThread(BluetoothCommManagerNoAck manager, String str) {
        this.manager = manager;
        this.str = str;
    }

    @Override
    public void run() {
        manager.reportListener.onInformation(str);
        manager.reportListener.onComplete(-3, null);
    }
}
