/*
 * Bounded, synchronized history of memory and CPU samples: the engine pushes each one through
 * onMemoryCpuInfo, readers pull copies filtered by start time, and all three methods share one
 * lock on the instance.
 */
package com.welvilio.memcpu;

import com.welvilio.agent.android.business.entity.MemoryCpuInfoBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the latest memory and CPU samples (at most a minute of them) for the interaction results.
 */
public final class MemoryCpuCollector implements FrameListener {

    private static final int MAX_SAMPLES = 600;

    private final LinkedList<MemoryCpuInfoBean> samples = new LinkedList<MemoryCpuInfoBean>();

    @Override
    public final synchronized void onMemoryCpuInfo(MemoryCpuInfoBean info) {
        // Evicting before adding keeps the size at most MAX_SAMPLES, so the 601st sample removes
        // the oldest one.
        if (samples.size() >= MAX_SAMPLES) {
            samples.removeFirst();
        }
        samples.add(info);
    }

    /**
     * The samples taken at or after the given time (microseconds since launch).
     */
    public final synchronized List<MemoryCpuInfoBean> getMemoryCpuInfo(long sinceUs) {
        // A fresh list, so callers iterate it without holding the lock; samples stay in arrival
        // order.
        List<MemoryCpuInfoBean> result = new ArrayList<MemoryCpuInfoBean>();
        for (MemoryCpuInfoBean sample : samples) {
            if (sample.mStartTimeUs >= sinceUs) {
                result.add(sample);
            }
        }
        return result;
    }

    public final synchronized void clear() {
        samples.clear();
    }
}
