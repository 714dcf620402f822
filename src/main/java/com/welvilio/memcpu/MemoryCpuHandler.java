/*
 * Routes worker-thread messages to the engine: code 11 takes a sample and code 12 cancels pending
 * ones, matching MSG_SAMPLE and MSG_STOP in MemoryCpuEngine; other codes are ignored.
 */
package com.welvilio.memcpu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MemoryCpuHandler extends Handler {
    private MemoryCpuEngine engine;

    MemoryCpuHandler(MemoryCpuEngine engine, Looper looper) {
        super(looper);
        this.engine = engine;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 11:
                engine.sample();
                break;
            case 12:
                engine.cancelSample();
                break;
        }
    }
}
