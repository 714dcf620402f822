/*
 * Comparator that puts Long start times in natural ascending order.
 */
package com.welvilio.netcollect;

import java.util.Comparator;

/**
 * Orders DNS sessions by start time, earliest first.
 */
final class StartTimeComparator implements Comparator<Long> {

    private final NetDataCollector collector;

    StartTimeComparator(NetDataCollector collector) {
        this.collector = collector;
    }

    @Override
    public final int compare(Long first, Long second) {
        // Delegates to Long.compareTo, so 5 sorts before 9; a null key throws
        // NullPointerException.
        return first.compareTo(second);
    }
}
