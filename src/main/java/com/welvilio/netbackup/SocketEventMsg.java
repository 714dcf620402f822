/*
 * Mutable record of one socket event: start and end times as seconds and microsecond fields,
 * process and thread ids, a socket id, error and type codes, remote and local address and port,
 * and a content byte array. NetRecordManager fills it from SocketEventData through the setters,
 * stores it in a NetRecord, and reads it back through the getters to rebuild SocketEventData. Gson
 * serializes it by field, so the socket id appears under the key s and content as an array of
 * numbers.
 */
package com.welvilio.netbackup;

import java.util.Arrays;

public final class SocketEventMsg
{
    private int startSec;
    private int startUsec;
    private int endSec;
    private int endUsec;
    private int pid;
    private int tid;
    /**
     * Reached through getSocketId and setSocketId; renaming the field changes its JSON key, and
     * existing JSON that uses s would no longer fill it.
     */
    private int s;
    private int errCode;
    private int type;
    private String remoteIp;
    private int remotePort;
    private String localIp;
    private int localPort;
    /**
     * NetRecordManager stores an empty array here when the source content is null, though the
     * setter itself accepts null.
     */
    private byte[] content;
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

    public final int getSocketId()
    {
        return s;
    }

    public final void setSocketId(int socketId)
    {
        this.s = socketId;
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

    public final String getRemoteIp()
    {
        return remoteIp;
    }

    public final void setRemoteIp(String remoteIp)
    {
        this.remoteIp = remoteIp;
    }

    public final void setRemotePort(int remotePort)
    {
        this.remotePort = remotePort;
    }

    public final int getRemotePort()
    {
        return remotePort;
    }

    public final void setLocalPort(int localPort)
    {
        this.localPort = localPort;
    }

    public final String getLocalIp()
    {
        return localIp;
    }

    public final void setLocalIp(String localIp)
    {
        this.localIp = localIp;
    }

    public final int getLocalPort()
    {
        return localPort;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this message.
     */
    public final byte[] getContent()
    {
        return content;
    }

    /**
     * Keeps the given reference without copying it.
     */
    public final void setContent(byte[] content)
    {
        this.content = content;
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
     * Prints content element by element through Arrays.toString, so a large payload gives a long
     * string and a null array prints as null; the socket id is shown under the key s.
     */
    @Override
    public final String toString()
    {
        return "PB_SocketEventData [start_sec=" + startSec + ", start_usec=" + startUsec
            + ", end_sec=" + endSec + ", end_usec=" + endUsec + ", pid=" + pid + ", tid=" + tid  
            + ", s=" + s + ", errCode=" + errCode + ", type=" + type + ", remoteIp=" + remoteIp
            + ", remotePort=" + remotePort + ", localIP=" + localIp + ", localPort=" + localPort 
            + ", content=" + Arrays.toString(content) + ", background=" + background + "]";
    }

    /**
     * Used by NetRecordManager before calling the setters; Gson can also use it when
     * deserializing, then fill the fields from JSON.
     */
    public SocketEventMsg()
    {
    }

    /**
     * Sets every field, including background, in one call and stores the content reference as
     * given.
     */
    private SocketEventMsg(int start_sec, int start_usec, int end_sec, int end_usec, int pid,
        int tid, int s, int errCode, int type1, String remoteIp, int remotePort, String localIP,
        int localPort, byte[] content, boolean background)
    {
        this.startSec = start_sec;
        this.startUsec = start_usec;
        this.endSec = end_sec;
        this.endUsec = end_usec;
        this.pid = pid;
        this.tid = tid;
        this.s = s;
        this.errCode = errCode;
        this.type = type1;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.localIp = localIP;
        this.localPort = localPort;
        this.content = content;
        this.background = background;
    }

}
