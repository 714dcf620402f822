/*
 * Plain holder for one app CPU and memory sample at a microsecond time.
 */
package com.welvilio.agent.android.business.entity;

/**
 * One memory and CPU sample of the app.
 */
public class MemoryCpuInfoBean {

    public long mStartTimeUs;
    public float mAppCpu;
    public float mAppMemory;
}
