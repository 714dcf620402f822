/*
 * Holds the single InteractMonitor, created when this class first loads.
 */
package com.welvilio.interact;

final class InteractMonitorHolder {
    static final InteractMonitor INSTANCE = new InteractMonitor((byte) 0);

    private InteractMonitorHolder() {
    }
}
