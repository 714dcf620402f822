/*
 * Process-wide singleton that records TcpConnection objects in a weak-keyed map, so tracking a
 * connection never keeps it alive.
 */
package com.welvilio.monitor;

import com.welvilio.tcp.TcpConnection;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the TCP connections of this process while they are alive.
 */
public final class ConnectionTracker {

    private static final ConnectionTracker INSTANCE = new ConnectionTracker();

    /**
     * An entry disappears once its connection is no longer strongly reachable elsewhere;
     * synchronizedMap allows calls from any thread.
     */
    private final Map<TcpConnection, Boolean> connections = Collections.synchronizedMap(new WeakHashMap<TcpConnection, Boolean>());

    private ConnectionTracker() {
    }

    public static ConnectionTracker getInstance() {
        return INSTANCE;
    }

    public final void track(TcpConnection connection) {
        connections.put(connection, Boolean.TRUE);
    }
}
