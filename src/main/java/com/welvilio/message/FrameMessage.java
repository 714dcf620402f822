/*
 * Process-wide singleton that records NetworkEvent objects in a weak-keyed map, so registering an
 * event never keeps it alive.
 */
package com.welvilio.message;

import com.welvilio.event.NetworkEvent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the DNS events of this process while they are alive.
 */
public final class FrameMessage {

    private static final FrameMessage INSTANCE = new FrameMessage();

    /**
     * Values only mark membership; synchronizedMap lets register run from any thread, and
     * registering an event twice still leaves one entry.
     */
    private final Map<NetworkEvent, Boolean> events = Collections.synchronizedMap(new WeakHashMap<NetworkEvent, Boolean>());

    private FrameMessage() {
    }

    public static FrameMessage getInstance() {
        return INSTANCE;
    }

    public final void register(NetworkEvent event) {
        events.put(event, Boolean.TRUE);
    }
}
