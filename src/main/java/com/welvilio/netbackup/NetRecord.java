/*
 * Tagged union for one captured network event: type says which payload is set, dnsMsg for DNS
 * events or socketMsg for socket events, with the other left null. NetRecordManager uses type 0
 * for DNS and 1 for socket, and its replay loop treats any non-zero type as socket.
 */
package com.welvilio.netbackup;

public final class NetRecord
{
    private int type;
    private DnsEventMsg dnsMsg;
    private SocketEventMsg socketMsg;


    public final int getType()
    {
        return type;
    }
    public final void setType(int type)
    {
        this.type = type;
    }
    public final DnsEventMsg getDnsMsg()
    {
        return dnsMsg;
    }
    public final void setDnsMsg(DnsEventMsg dnsMsg)
    {
        this.dnsMsg = dnsMsg;
    }
    public final SocketEventMsg getSocketMsg()
    {
        return socketMsg;
    }
    public final void setSocketMsg(SocketEventMsg socketMsg)
    {
        this.socketMsg = socketMsg;
    }
    
    
    @Override
    public final String toString()
    {
        return "NetRecord [type=" + type + ", dnsMsg=" + dnsMsg + ", socketMsg=" + socketMsg + "]";
    }
    public NetRecord()
    {
    }
    
    private NetRecord(int type, DnsEventMsg dnsMsg, SocketEventMsg socketMsg)
    {
        this.type = type;
        this.dnsMsg = dnsMsg;
        this.socketMsg = socketMsg;
    }
}
