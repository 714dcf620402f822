/*
 * Value object for one socket call built from the hook's report; all fields are final except
 * background, which stays false until setBackground is called, and the content array is shared
 * rather than copied.
 */
package com.welvilio.net.format;

/**
 * One socket call reported by the native hook: start and end on the capture clock (seconds and
 * microseconds), process, thread and socket, result code, event type (connect, send, receive,
 * close, SSL ...), both endpoints and the bytes moved.
 */
public final class SocketEventData {

    /**
     * Times are kept as separate seconds and microseconds; sec × 1,000,000 + usec turns 3 s and
     * 500,000 µs into 3,500,000 µs.
     */
    private final int start_sec;
    private final int start_usec;
    private final int end_sec;
    private final int end_usec;
    private final int pid;
    private final int tid;
    /**
     * Identifies the socket the call was made on, alongside pid and tid.
     */
    private final int socketId;
    private final int errCode;
    private final int type;
    /**
     * Both endpoints are kept as strings and int ports, exactly as the hook passed them.
     */
    private final String remoteIp;
    private final int remotePort;
    private final String localIp;
    private final int localPort;
    /**
     * Stored and returned without copying, so a change made through getContent is seen by every
     * holder of this event.
     */
    private final byte[] content;
    private boolean background;

    /**
     * The parameter order matches the field order; with several adjacent ints, a swapped pair
     * compiles unnoticed.
     */
    public SocketEventData(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid, int socketId, int errCode,
                           int type, String remoteIp, int remotePort, String localIp, int localPort, byte[] content) {
        this.start_sec = start_sec;
        this.start_usec = start_usec;
        this.end_sec = end_sec;
        this.end_usec = end_usec;
        this.pid = pid;
        this.tid = tid;
        this.socketId = socketId;
        this.errCode = errCode;
        this.type = type;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.localIp = localIp;
        this.localPort = localPort;
        this.content = content;
    }

    public final int getStart_sec() { return start_sec; }
    public final int getStart_usec() { return start_usec; }
    public final int getEnd_sec() { return end_sec; }
    public final int getEnd_usec() { return end_usec; }
    public final int getPid() { return pid; }
    public final int getTid() { return tid; }
    public final int getSocketId() { return socketId; }
    public final int getErrCode() { return errCode; }
    public final int getType() { return type; }
    public final String getRemoteIP() { return remoteIp; }
    public final int getRemotePort() { return remotePort; }
    public final String getLocalIP() { return localIp; }
    public final int getLocalPort() { return localPort; }
    public final byte[] getContent() { return content; }
    public final boolean isBackground() { return background; }
    public final void setBackground(boolean background) { this.background = background; }
}
