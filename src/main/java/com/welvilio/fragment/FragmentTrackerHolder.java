/*
 * Creates the single FragmentMonitor in a static initializer on first access to this class.
 */
package com.welvilio.fragment;

final class FragmentTrackerHolder {
    static final FragmentMonitor INSTANCE;

    static {
        INSTANCE = new FragmentMonitor();
    }

    private FragmentTrackerHolder() {
    }
}
