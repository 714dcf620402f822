/*
 * Holds one mutable, process-wide static flag that starts false and that any code can set.
 */
package com.welvilio.state;

/**
 * Process-wide agent flags. restricted leaves the device and network state out of the results.
 */
public final class AgentFlags {

    public static boolean restricted;

    private AgentFlags() {
    }
}
