/*
 * Base record of a captured session: the constructor fixes the type and times and snapshots the
 * network through DeviceMonitor, the setters fill in results as the session runs, and the static
 * checks look for HTTP/1 or the HTTP/2 preface in a FrameBuffer. isIgnored is the only non-final
 * method, so subclasses may override it.
 */
package com.welvilio.stream;

import com.welvilio.buffer.FrameBuffer;
import com.welvilio.device.DeviceMonitor;
import com.welvilio.http.HttpConstants;
import com.welvilio.http2.Http2Util;
import com.welvilio.netbackup.NetRecordManager;
import com.welvilio.session.NetState;

/**
 * A captured network session: a DNS lookup (type 1) or a TCP connection (type 2). Times are in
 * microseconds: the base time is the session's start on the capture clock, the start time its
 * offset from app start, the duration the lookup or connect time; elapsed is the last activity's
 * offset from the base time.
 */
public class TrafficRecord {

    private final short sessionType;
    private final long baseTime;
    /**
     * For example, a session that starts 2 s after app start has a startTimeUs of 2,000,000.
     */
    private final long startTimeUs;
    private final long durationUs;
    private long elapsed;
    private int errorCode;
    private int resultCode;
    private short status;
    /**
     * Starts true; setActive(false) is the only way it changes.
     */
    private boolean active = true;
    private boolean background;
    private int pid;
    private int tid;
    private String errorMessage;
    private NetState netState;

    public TrafficRecord(short sessionType, long baseTime, long startTimeUs, long durationUs) {
        this.sessionType = sessionType;
        this.baseTime = baseTime;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        // While NetRecordManager.flushing is true, DeviceMonitor is not queried and netState stays
        // null, so getNetState can return null.
        if (!NetRecordManager.flushing) {
            // DeviceMonitor is read once per record, so each record keeps the network that was in
            // force when it was created.
            DeviceMonitor device = DeviceMonitor.getInstance();
            this.netState = new NetState(device.getNetworkType(), device.getNetworkStandard(), device.getSignal(), device.getOperatorName());
        }
    }

    /**
     * True when the buffer starts like an HTTP/1 message: a request method or "HTTP/".
     */
    public static boolean isHttp(FrameBuffer buffer) {
        // A null buffer is treated as empty text and matches nothing.
        String text = buffer == null ? "" : buffer.asString();
        if (text.startsWith("HTTP/")) {
            return true;
        }
        for (String method : HttpConstants.METHODS) {
            // The trailing space stops prefixes such as "GETX" from matching; for "GET /a
            // HTTP/1.1" the loop returns true at "GET ".
            if (text.startsWith(method + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the buffer holds the HTTP/2 connection preface.
     */
    public static boolean isHttp2(FrameBuffer buffer) {
        byte[] bytes = buffer == null ? null : buffer.getBytes();
        // A null buffer or null bytes give false before Http2Util is called.
        return bytes != null && Http2Util.containsPreface(bytes);
    }

    public final short getSessionType() {
        return sessionType;
    }

    public final long getBaseTime() {
        return baseTime;
    }

    public final long getStartTimeUs() {
        return startTimeUs;
    }

    public final long getDurationUs() {
        return durationUs;
    }

    public final long getElapsed() {
        return elapsed;
    }

    /**
     * With a base time of 1,000,000 µs and the last activity at 1,250,000 µs, elapsed is 250,000.
     */
    public final void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public final short getStatus() {
        return status;
    }

    public final void setStatus(short status) {
        this.status = status;
    }

    /**
     * A session stays active until it has been reported or dropped.
     */
    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * An ignored session's frames are left out of the results.
     */
    public boolean isIgnored() {
        // Returns false here; subclasses decide what to ignore.
        return false;
    }

    public final boolean isBackground() {
        return background;
    }

    public final void setBackground(boolean background) {
        this.background = background;
    }

    public final int getPid() {
        return pid;
    }

    public final void setPid(int pid) {
        this.pid = pid;
    }

    public final void setTid(int tid) {
        this.tid = tid;
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final NetState getNetState() {
        return netState;
    }
}
