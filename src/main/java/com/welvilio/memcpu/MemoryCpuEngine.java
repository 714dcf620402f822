/*
 * Samples app CPU and memory usage together on a worker HandlerThread and hands each sample to
 * every listener. start marks the engine running and posts a sample message; each sample reposts
 * itself 100 ms later while running, so samples arrive roughly ten times a second plus sampling
 * time. stop marks it stopped and posts a stop message that clears the pending sample. Listeners
 * are called on the worker thread.
 */
package com.welvilio.memcpu;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.business.entity.MemoryCpuInfoBean;
import com.welvilio.device.DeviceMonitor;
import com.welvilio.engine.EventEngine;
import com.welvilio.logging.AgentLogger;

/**
 * 应用内存和进程CPU使用情况采集引擎，两者在同一次采样中获取<br>
 */
public final class MemoryCpuEngine extends EventEngine<FrameListener> {
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_STOPPED = 1;
    private static final byte STATE_RUNNING = 2;

    private static final byte MSG_SAMPLE = 11;
    private static final byte MSG_STOP = 12;

    /**
     * Begins idle; start acts only when not running and stop only when running, so a stopped
     * engine can start again.
     */
    private byte state = STATE_IDLE;

    /**
     * 采样间隔
     * 注意：单位：毫秒
     */
    private static int SAMPLE_INTERVAL_MS = 100;

    /**
     * 工作线程
     */
    private HandlerThread thread = new HandlerThread("MemoryCpuEngine-Thread");
   Handler handler;


    MemoryCpuEngine(byte flags) {
        this();
    }

    @Override
    public final void onEvent(Object event) {
        dispatch((MemoryCpuInfoBean) event);
    }

    private MemoryCpuEngine() {
        if (!thread.isAlive()) {
            thread.start();
            if (thread.getLooper() != null) {
                handler = new MemoryCpuHandler(this, thread.getLooper());
            }
        }
    }

    /**
     * Returns
     * the single <tt>MemoryCpuEngine</tt> instance.
     *
     * @return the single <tt>MemoryCpuEngine</tt> instance.
     */
    public static MemoryCpuEngine getInstance() {
        return MemoryCpuEngineHolder.instance;
    }

    void sample() {
        // Dropping a queued sample first keeps only one sampling chain alive, so a sample message
        // sent while another is pending does not double the rate.
        handler.removeMessages(MSG_SAMPLE);

        // After stop the state is no longer running, so a sample already queued returns without
        // rescheduling, ending the chain.
        if(isRunning()) {
            MemoryCpuInfoBean memoryCpuInfo = new MemoryCpuInfoBean();
            memoryCpuInfo.mStartTimeUs = SdkConfig.toLaunchMillis(SystemClock.uptimeMillis());
            memoryCpuInfo.mAppCpu = DeviceMonitor.getInstance().getAppCpuUsage();
            memoryCpuInfo.mAppMemory = DeviceMonitor.getInstance().getAppMemoryUsage();
            dispatch(memoryCpuInfo);
            if(isReady()) {
                handler.sendEmptyMessageDelayed(MSG_SAMPLE, SAMPLE_INTERVAL_MS);
            }
        }
    }

    private void dispatch(MemoryCpuInfoBean memoryCpuInfo) {
        lock.readLock().lock();
        try {
            for(FrameListener listener : listeners) {
                listener.onMemoryCpuInfo(memoryCpuInfo);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    void cancelSample(){
        handler.removeMessages(MSG_SAMPLE);
    }

    /**
     * 开始采集
     */
    public final void start() {
        // Nothing happens until the worker thread and handler are usable.
        if(isReady()) {
            if(!isRunning()) {
                AgentLogger.getInstance().info("memory cpu engine is start");
                setState(STATE_RUNNING);
                handler.sendEmptyMessage(MSG_SAMPLE);
            }
        }
    }

    /**
     * 停止
     */
    public final void stop() {
        if(isReady()) {
            if(isRunning()) {
                AgentLogger.getInstance().info("memory cpu engine is stop");
                setState(STATE_STOPPED);
                // Sent as a message so the removal runs on the worker after any sample in
                // progress, clearing one it may have reposted.
                handler.sendEmptyMessage(MSG_STOP);
            }
        }
    }

    private void setState(byte state) {
        this.state = state;
    }

    final boolean isRunning() {
        return state == STATE_RUNNING;
    }

    final boolean isReady() {
        return thread != null && handler != null && thread.isAlive() && thread.getLooper() != null && handler.getLooper() != null;
    }
}
