/*
 * Delivers the static mPassKey to the static passkeyCb on this thread, reading both values only
 * when run() executes.
 */
package com.dorsaza.bluetooth.comm.api;

class PasskeyCallbackThread extends Thread {
    final PairingRequestReceiver receiver;

    PasskeyCallbackThread(PairingRequestReceiver receiver) {
        super();
        this.receiver = receiver;
    }
    @Override
    public void run() {
        BluetoothManager.passkeyCb.onPasskey(BluetoothManager.mPassKey);
    }
}
