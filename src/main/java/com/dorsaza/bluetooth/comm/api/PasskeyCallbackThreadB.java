/*
 * On its own thread, hands the static mPassKey to the static passkeyCb, using whatever values both
 * hold when run() starts.
 */
package com.dorsaza.bluetooth.comm.api;

class PasskeyCallbackThreadB extends Thread {
    final PairingRequestReceiver receiver;

    PasskeyCallbackThreadB(PairingRequestReceiver receiver) {
        super();
        this.receiver = receiver;
    }
    @Override
    public void run() {
        BluetoothManager.passkeyCb.onPasskey(BluetoothManager.mPassKey);
    }
}
