/*
 * Mutable record of one DNS lookup event: start and end times as seconds and microsecond fields,
 * process and thread ids, an error code and message, a type code, the host name and the resolved
 * address. NetRecordManager fills one from DnsEventData through the setters, nests it in a
 * NetRecord, and later reads it back through the getters to rebuild DnsEventData. Gson serializes
 * its fields by reflection, so the field names here become the keys in the stored JSON.
 */
package com.welvilio.netbackup;

public final class DnsEventMsg
{
    /**
     * Paired with startUsec; both are copied unchanged to and from DnsEventData.
     */
    private int startSec;
    private int startUsec;
    private int endSec;
    private int endUsec;
    private int pid;
    private int tid;
    private int errCode;
    private int type;
    private String hostname;
    private String ip;
    /**
     * NetRecordManager.toDnsMsg stores an empty string here instead of null when the source
     * message is null.
     */
    private String errMsg;
    private boolean background;

    public final int getStartSec()
    {
        return startSec;
    }

    public final void setStartSec(int start_sec)
    {
        this.startSec = start_sec;
    }

    public final int getStartUsec()
    {
        return startUsec;
    }

    public final void setStartUsec(int start_usec)
    {
        this.startUsec = start_usec;
    }

    public final int getEndSec()
    {
        return endSec;
    }

    public final void setEndSec(int end_sec)
    {
        this.endSec = end_sec;
    }

    public final int getEndUsec()
    {
        return endUsec;
    }

    public final void setEndUsec(int end_usec)
    {
        this.endUsec = end_usec;
    }

    public final int getPid()
    {
        return pid;
    }

    public final void setPid(int pid)
    {
        this.pid = pid;
    }

    public final int getTid()
    {
        return tid;
    }

    public final void setTid(int tid)
    {
        this.tid = tid;
    }

    public final int getErrCode()
    {
        return errCode;
    }

    public final void setErrCode(int errCode)
    {
        this.errCode = errCode;
    }

    public final int getType()
    {
        return type;
    }

    public final void setType(int type1)
    {
        this.type = type1;
    }

    public final String getHostname()
    {
        return hostname;
    }

    public final void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public final String getIp()
    {
        return ip;
    }

    public final void setIp(String ip)
    {
        this.ip = ip;
    }

    public final String getErrMsg()
    {
        return errMsg;
    }

    public final void setErrMsg(String errMsg)
    {
        this.errMsg = errMsg;
    }

    private boolean isBackground()
    {
        return background;
    }

    private void setBackground(boolean background)
    {
        this.background = background;
    }

    /**
     * Labels the output PB_DnsEventData and uses snake_case keys that differ from the field names;
     * the Gson JSON is unaffected because it is built from the fields, not from this method.
     */
    @Override
    public final String toString()
    {
        return "PB_DnsEventData [start_sec=" + startSec + ", start_usec=" + startUsec
            + ", end_sec=" + endSec + ", end_usec=" + endUsec + ", pid=" + pid + ", tid=" + tid
            + ", errCode=" + errCode + ", type=" + type + ", hostname=" + hostname + ", ip=" + ip
            + ", errMsg=" + errMsg + ", background=" + background + "]";
    }

    /**
     * Used by NetRecordManager before calling the setters; Gson can also use it when
     * deserializing, then fill the fields from JSON.
     */
    public DnsEventMsg()
    {
    }

    /**
     * Sets every field, including background, in one call; being private, only code inside this
     * class can call it.
     */
    private DnsEventMsg(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid,
        int errCode, int type1, String hostname, String ip, String errMsg, boolean background)
    {
        this.startSec = start_sec;
        this.startUsec = start_usec;
        this.endSec = end_sec;
        this.endUsec = end_usec;
        this.pid = pid;
        this.tid = tid;
        this.errCode = errCode;
        this.type = type1;
        this.hostname = hostname;
        this.ip = ip;
        this.errMsg = errMsg;
        this.background = background;
    }

}
