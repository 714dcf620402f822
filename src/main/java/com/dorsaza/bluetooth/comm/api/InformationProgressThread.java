/*
 * Sends the stored text to the connect listener, then reports progress as connectStep * 100 /
 * connectStepCount computed in doubles, so step 3 of 4 gives 75.0.
 */
package com.dorsaza.bluetooth.comm.api;

class InformationProgressThread extends Thread {
    final BluetoothManager manager;
    private final String info;

    InformationProgressThread(BluetoothManager manager, String str) {
        this.manager = manager;
        this.info = str;
    }

    @Override
    public void run() {
        this.manager.connectListener.onInformation(this.info);
        this.manager.connectListener.onProgress((((double) this.manager.connectStep) * 100.0d) / ((double) this.manager.connectStepCount));
    }
}
