/*
 * Forwards str to reportListener.onInformation on a separate thread, with no progress or
 * completion call following it.
 */
package com.dorsaza.bluetooth.comm.api;

class ReportInfoThread extends Thread {

    final BluetoothCommManagerNoAck manager;
    private final String str;

    ReportInfoThread(BluetoothCommManagerNoAck manager, String str) {
        this.manager = manager;
        this.str = str;
    }

    @Override
    public void run() {
        manager.reportListener.onInformation(str);
    }
}
