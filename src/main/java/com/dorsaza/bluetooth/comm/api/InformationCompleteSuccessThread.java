package com.dorsaza.bluetooth.comm.api;

import com.dorsaza.robert.comm.adapter.CommParameter;
import com.dorsaza.robert.comm.adapter.CommParameter.CommParamType;

class InformationCompleteSuccessThread extends Thread {
    final BluetoothManager manager;
    private final String info;

    InformationCompleteSuccessThread(BluetoothManager manager, String str) {
        this.manager = manager;
        this.info = str;
    }

    @Override
    public void run() {
        this.manager.connectListener.onInformation(this.info);
        // Progress is forced to 100 before completion, so listeners see a full bar even when steps
        // stopped short.
        this.manager.connectListener.onProgress(100.0d);
        // Completion code 0 is the only outcome here that supplies a non-null parameter, built
        // from bluetoothParam as Bluetooth.
        this.manager.connectListener.onComplete(0, new CommParameter(this.manager.bluetoothParam, CommParamType.TYPE_BLUETOOTH));
    }
}
