/*
 * Plain mutable holder with no locking; each setting has an active copy and a pending copy, and
 * both start at the protocol defaults.
 */
package com.welvilio.streams;

/**
 * The HTTP/2 SETTINGS of one connection: the values in force and the pending ones a SETTINGS frame
 * announced until its ACK arrives (RFC 7540 defaults).
 */
public final class SessionState {

    public int headerTableSize = 4096;
    public int enablePush = 1;
    /**
     * Integer.MAX_VALUE represents no limit, because the protocol sets none by default.
     */
    public int maxConcurrentStreams = Integer.MAX_VALUE;
    public int initialWindowSize = 65535;
    public int maxFrameSize = 16384;
    public int maxHeaderListSize = Integer.MAX_VALUE;

    public int pendingHeaderTableSize = 4096;
    public int pendingEnablePush = 1;
    public int pendingMaxConcurrentStreams = Integer.MAX_VALUE;
    public int pendingInitialWindowSize = 65535;
    public int pendingMaxFrameSize = 16384;
    public int pendingMaxHeaderListSize = Integer.MAX_VALUE;
}
