/*
 * Runs on the worker looper: for message code 0 it reads the frameTimeNanos value and passes it to
 * FpsEngine.onFrame, ignoring other codes.
 */
package com.welvilio.fps;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class FpsHandler extends Handler {
    private FpsEngine engine;

    FpsHandler(FpsEngine engine, Looper looper) {
        super(looper);
        this.engine = engine;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0) {
            long nanos = msg.getData().getLong("frameTimeNanos");
            engine.onFrame(nanos);
        }
    }
}
