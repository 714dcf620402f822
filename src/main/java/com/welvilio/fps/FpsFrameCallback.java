/*
 * Forwards each Choreographer frame time to the engine's worker thread, then re-registers through
 * start so a callback runs every frame until stop.
 */
package com.welvilio.fps;

import android.os.Message;
import android.view.Choreographer;

/**
 * 用于收集帧率的回调类，通过{@link Choreographer}来实现，
 * 该回调是一次性的，每次回调之后需要重新start<br>
 */
final class FpsFrameCallback implements Choreographer.FrameCallback {
    private FpsEngine engine;

    FpsFrameCallback(FpsEngine engine) {
        this.engine = engine;
    }

    /**
     * 实现{@link Choreographer.FrameCallback}接口的回调方法<br>
     * 将帧时间通过{@link Message}交给工作线程分发，然后重新注册下一帧的回调
     */
    @Override
    public final void doFrame(long frameTimeNanos) {
        if (engine.frameBundle != null) {
            // Message code 0 is the only one FpsHandler handles, and the bundle key must match the
            // one it reads.
            Message message = engine.handler.obtainMessage(0);
            engine.frameBundle.putLong("frameTimeNanos", frameTimeNanos);
            message.setData(engine.frameBundle);
            if (engine.isReady()) {
                engine.handler.sendMessage(message);
            }
        }
        engine.start();
    }

}
