/*
 * Builds the static messageHandler on this thread's looper; prepare() must come before the handler
 * is constructed, and loop() then blocks this thread to dispatch its messages.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Looper;

/**
 * 在子线程中准备Looper并创建消息Handler
 */

class HandlerLooperThread extends Thread {

    final BluetoothCommManagerNoAck manager;

    HandlerLooperThread(BluetoothCommManagerNoAck manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Looper.prepare();
        BluetoothCommManagerNoAck.messageHandler = new MessageHandler(this);
        Looper.loop();
    }

}
