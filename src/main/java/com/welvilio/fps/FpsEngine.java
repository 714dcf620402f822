/*
 * Measures frame timing by chaining one-shot Choreographer callbacks: start posts the callback,
 * each doFrame passes the frame time to a worker HandlerThread by message and posts itself again,
 * and stop removes it. The worker's handler calls onFrame, which hands the timestamp to every
 * listener under the base engine's read lock.
 */
package com.welvilio.fps;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Choreographer;

import com.welvilio.engine.EventEngine;
import com.welvilio.logging.AgentLogger;

/**
 * 用于检测Android页面帧率的引擎类，通过{@link Choreographer}的帧回调监听页面渲染<br>
 * 在检测开始时，调用{@link FpsEngine#start()}方法注册帧回调<br>
 * 在检测结束时，调用{@link FpsEngine#stop()}方法移除帧回调<br>
 * 每一帧的时间由工作线程分发给所有{@link FpsListener}
 */
@TargetApi(16)
public final class FpsEngine extends EventEngine<FpsListener> {
    private static final byte DEFAULT_FLAG = 0;
    private static final String FRAME_TIME_KEY = "frameTimeNanos";

    /**
     * 用于分发帧时间的工作线程
     */
    HandlerThread thread = new HandlerThread("FpsEngine-Thread");
    /**
     * Stays null when the worker looper is unavailable, which keeps isReady false and blocks frame
     * messages.
     */
    Handler handler;
    /**
     * Single Bundle reused for every frame message; FpsFrameCallback sends nothing while it is
     * null.
     */
    Bundle frameBundle;

    /**
     * 实际为Choreographer.FrameCallback对象，在Android 4.1以上版本可用
     */
    private Choreographer.FrameCallback frameCallback;

    @Override
    public final void onEvent(Object event) {
        dispatchFrame((Long) event);
    }

    /**
     * 构造函数<br>
     * 启动工作线程并创建帧回调
     *
     * @param  flags 未使用
     */
    FpsEngine(byte flags) {
        this();
    }

    private FpsEngine() {
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // built only after that looper exists.
        if (!thread.isAlive()) {
            thread.start();
            if (thread.getLooper() != null) {
                handler = new FpsHandler(this, thread.getLooper());
                frameBundle = new Bundle(1);
            }
        }
        frameCallback = new FpsFrameCallback(this);
    }

    public static FpsEngine getInstance() {
        return FpsEngineHolder.instance;
    }

    /**
     * 将一帧的时间分发给所有监听者
     *
     * @param frameTimeNanos 帧回调的时间，以纳秒为单位
     * @see Choreographer.FrameCallback
     */
    public final void onFrame(long frameTimeNanos) {
        dispatchFrame(frameTimeNanos);
    }

    private void dispatchFrame(Long frameTimeNanos) {
        if (frameTimeNanos == null) return;
        // The read lock is held for the whole loop and released in finally even when a listener
        // throws.
        lock.readLock().lock();
        try {
            for (FpsListener listener : listeners) {
                listener.onFrame(frameTimeNanos);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 开始收集帧率数据
     *
     * @see FpsEngine#stop()
     */
    public final void start() {
        // Choreographer is per looper thread, so the callback joins the calling thread's
        // Choreographer; stop must run on that same thread to remove it.
        if (Looper.myLooper() != null) {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    /**
     * 停止收集帧率数据
     *
     * @see FpsEngine#start()
     */
    public final void stop() {
        try {
            if (Looper.myLooper() != null) {
                Choreographer.getInstance().removeFrameCallback(frameCallback);
            }
        } catch(Exception e) {
            AgentLogger.getInstance().error("stop fps engine error", e);
        }
    }

    boolean isReady() {
        return thread != null && handler != null && thread.isAlive() && thread.getLooper() != null && handler.getLooper() != null;
    }

}
