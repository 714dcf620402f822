/*
 * Value object for one DNS lookup built from the hook's report; every field is final except
 * background, which starts false and changes only through setBackground.
 */
package com.welvilio.net.format;

/**
 * One DNS lookup reported by the native hook: start and end on the capture clock (seconds and
 * microseconds), process and thread, result code, host name, the resolved addresses
 * ("@"-separated) and the error text.
 */
public final class DnsEventData {

    /**
     * Seconds and microseconds are stored apart; combined as sec × 1,000,000 + usec, 12 s and 345
     * µs make 12,000,345 µs.
     */
    private final int start_sec;
    private final int start_usec;
    private final int end_sec;
    private final int end_usec;
    private final int pid;
    private final int tid;
    private final int errCode;
    private final int type;
    private final String hostname;
    private final String ip;
    private final String errMsg;
    private boolean background;

    /**
     * The arguments follow the field order; eight of them are ints, so a swapped pair still
     * compiles and is stored as given.
     */
    public DnsEventData(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid, int errCode, int type,
                        String hostname, String ip, String errMsg) {
        this.start_sec = start_sec;
        this.start_usec = start_usec;
        this.end_sec = end_sec;
        this.end_usec = end_usec;
        this.pid = pid;
        this.tid = tid;
        this.errCode = errCode;
        this.type = type;
        this.hostname = hostname;
        this.ip = ip;
        this.errMsg = errMsg;
    }

    public final int getStart_sec() { return start_sec; }
    public final int getStart_usec() { return start_usec; }
    public final int getEnd_sec() { return end_sec; }
    public final int getEnd_usec() { return end_usec; }
    public final int getPid() { return pid; }
    public final int getTid() { return tid; }
    public final int getErrCode() { return errCode; }
    public final int getType() { return type; }
    public final String getHostname() { return hostname; }
    public final String getIp() { return ip; }
    public final String getErrMsg() { return errMsg; }
    public final boolean isBackground() { return background; }
    public final void setBackground(boolean background) { this.background = background; }
}
