/*
 * On its own thread, reports str, then progress 100.0, then completes with code 0 and a
 * CommParameter built from the manager's bluetoothParam.
 */
package com.dorsaza.bluetooth.comm.api;

import com.dorsaza.robert.comm.adapter.CommParameter;
import com.dorsaza.robert.comm.adapter.CommParameter.CommParamType;

class ReportInfoSuccessThread extends Thread {

    final BluetoothCommManagerNoAck manager;
    private final String str;

    ReportInfoSuccessThread(BluetoothCommManagerNoAck manager, String str) {
        this.manager = manager;
        this.str = str;
    }

    @Override
    public void run() {
        manager.reportListener.onInformation(str);
        manager.reportListener.onProgress(100.0);
        // Tagging with TYPE_BLUETOOTH tells the listener which kind of parameter bluetoothParam
        // is.
        CommParameter commParameter = new CommParameter(manager.bluetoothParam, CommParamType.TYPE_BLUETOOTH);
        manager.reportListener.onComplete(0, commParameter);
    }
}
