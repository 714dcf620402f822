package com.welvilio.fps;

/**
 * 监听前台界面帧率的回调，由{@link FpsEngine}分发<br>
 */
public interface FpsListener {
    /**
     * 另见{@link android.view.Choreographer.FrameCallback#doFrame(long)}
     *
     * @param nanos 单位为纳秒的帧回调的时间戳
     */
    void onFrame(long nanos);
}
