/*
 * Callback through which the engine hands each sample to a consumer such as MemoryCpuCollector.
 */
package com.welvilio.memcpu;

import com.welvilio.agent.android.business.entity.MemoryCpuInfoBean;

/**
 * Receives each memory and CPU sample of the MemoryCpuEngine.
 */
public interface FrameListener {

    void onMemoryCpuInfo(MemoryCpuInfoBean info);
}
