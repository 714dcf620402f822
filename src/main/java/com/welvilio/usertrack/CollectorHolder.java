/*
 * Holds the one shared UserTrackCollector, created when this class loads.
 */
package com.welvilio.usertrack;

final class CollectorHolder {
    static final UserTrackCollector INSTANCE = new UserTrackCollector();

    private CollectorHolder() {
    }
}
