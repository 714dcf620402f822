/*
 * Sends str to reportListener, then reports progress as a percentage in double arithmetic: 512 of
 * 2048 bytes gives 512 * 100.0 / 2048 = 25.0.
 */
package com.dorsaza.bluetooth.comm.api;

class ReportInfoProgressThread extends Thread {

    final BluetoothCommManagerNoAck manager;
    private final String str;

    ReportInfoProgressThread(BluetoothCommManagerNoAck manager, String str) {
        this.manager = manager;
        this.str = str;
    }

    @Override
    public void run() {
        manager.reportListener.onInformation(str);
        manager.reportListener.onProgress(manager.bytesReceived * 100.0 / manager.totalBytes);
    }
}
