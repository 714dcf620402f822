/*
 * Captures DNS and socket events into an in-memory NetResultBackup and can append that backup to a
 * file as JSON. recordDns and recordSocket convert each event into a DnsEventMsg or SocketEventMsg
 * wrapped in a NetRecord and add it to the shared backup; writeToFile serializes the whole backup
 * with Gson, appends it and clears it. replayNetResults goes the other way: it parses a JSON
 * backup file, converts each record back to event data, feeds it to a NetDataHandler and builds
 * session results through NetDataCollector. The shared instance comes from NetRecordManagerHolder.
 */
package com.welvilio.netbackup;

import com.welvilio.agent.android.business.entity.NetResultBean;
import com.google.gson.Gson;
import com.welvilio.logging.FileLogger;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.netcollect.NetDataCollector;
import com.welvilio.netcollect.NetDataHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

public final class NetRecordManager
{
    /**
     * addRecord and clear lock this backup object, while writeToFile locks the manager.
     */
    private NetResultBackup backup = new NetResultBackup();
    /**
     * replayNetResults sets it to true and leaves it set.
     */
    public static boolean flushing;
    /**
     * Type tags stored in NetRecord; replay checks only for TYPE_DNS, so any other value takes the
     * socket path.
     */
    private static final int TYPE_DNS = 0;
    private static final int TYPE_SOCKET = 1;

    /**
     * The holder's field is created during its class initialization, which the JVM runs once, so
     * every caller gets the same object.
     */
    public static NetRecordManager getInstance() {
        return NetRecordManagerHolder.instance;
    }

    /**
     * Builds a fresh record on each call; dns must be non-null because toDnsMsg calls its getters
     * directly.
     */
    public final void recordDns(DnsEventData dns)
    {
        NetRecord r = new NetRecord();
        r.setType(TYPE_DNS);
        r.setDnsMsg(toDnsMsg(dns));
        backup.addRecord(r);
    }

    public final void recordSocket(SocketEventData socket)
    {
        NetRecord r = new NetRecord();
        r.setType(TYPE_SOCKET);
        r.setSocketMsg(toSocketMsg(socket));
        backup.addRecord(r);
    }

    /**
     * Copies each field one to one; a null content array becomes an empty one, so the stored
     * message and its JSON carry an empty array instead of null.
     */
    private static SocketEventMsg toSocketMsg(SocketEventData socket)
    {
        SocketEventMsg msg = new SocketEventMsg();
        msg.setStartSec(socket.getStart_sec());
        msg.setStartUsec(socket.getStart_usec());
        msg.setEndSec(socket.getEnd_sec());
        msg.setEndUsec(socket.getEnd_usec());
        msg.setErrCode(socket.getErrCode());
        msg.setPid(socket.getPid());
        msg.setTid(socket.getTid());
        msg.setType(socket.getType());
        byte[] content = socket.getContent();
        if (content == null) {
            content = new byte[0];
        }
        msg.setContent(content);
        msg.setLocalIp(socket.getLocalIP());
        msg.setLocalPort(socket.getLocalPort());
        msg.setRemoteIp(socket.getRemoteIP());
        msg.setRemotePort(socket.getRemotePort());
        msg.setSocketId(socket.getSocketId());
        return msg;
    }

    /**
     * Only errMsg is normalized (null becomes an empty string); hostname and ip are copied as they
     * are and may stay null.
     */
    private static DnsEventMsg toDnsMsg(DnsEventData dns)
    {
        DnsEventMsg msg = new DnsEventMsg();
        msg.setStartSec(dns.getStart_sec());
        msg.setStartUsec(dns.getStart_usec());
        msg.setEndSec(dns.getEnd_sec());
        msg.setEndUsec(dns.getEnd_usec());
        msg.setErrCode(dns.getErrCode());
        String errMsg = dns.getErrMsg();
        if (errMsg == null) {
            errMsg = "";
        }
        msg.setErrMsg(errMsg);
        msg.setHostname(dns.getHostname());
        msg.setIp(dns.getIp());
        msg.setPid(dns.getPid());
        msg.setTid(dns.getTid());
        msg.setType(dns.getType());
        return msg;
    }

    /**
     * Appends, since FileWriter is opened in append mode, the JSON of the whole backup, then
     * clears it so the next call writes only newer records. An empty path returns without writing,
     * while a null path throws before the try block. If writing fails the exception is printed and
     * clear is skipped, so the records stay for a later call. Each call appends one JSON object
     * with no separator.
     */
    private synchronized void writeToFile(String path)
    {
        if (path.length() <= 0) {
            return;
        }
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file, true);
            Gson gson = new Gson();
            fileWriter.write(gson.toJson(backup));
            fileWriter.flush();
            fileWriter.close();
            backup.clear();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads a backup file and replays its records through the net data handler.
     */
    private static void replayNetResults()
    {
        flushing = true;
        FileLogger log = new FileLogger("E:\\log\\com.example.reader_com.example.reader_1545464142670_NetResult.txt");
        log.setLevel(4);

        NetDataHandler handler = new NetDataHandler((byte) 0);

        // reload records
        StringBuffer sb = new StringBuffer();

        File file = new File("E:\\log\\com.welvilio.sdk.demo.test_1554199147113_full_NetResultBackup");
        try {
            BufferedReader bf = new BufferedReader(new FileReader(file));
            String line;
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            bf.close();
            Gson gson = new Gson();
            // An empty file makes fromJson return null, so getRecords then throws and the catch
            // below prints it.
            NetResultBackup backResult = gson.fromJson(sb.toString(), NetResultBackup.class);
            List<NetRecord> records = backResult.getRecords();

            for (NetRecord record : records) {
                if (record.getType() == TYPE_DNS) {
                    DnsEventData d = toDnsEventData(record.getDnsMsg());

                    log.log(d.toString(), new Object[0]);
                    handler.handleDnsData(d);
                } else {
                    SocketEventData s = toSocketEventData(record.getSocketMsg());

                    log.log(s.toString(), new Object[0]);
                    handler.handleSocketData(s);
                }
            }

            // Runs only after every record has been fed to handler, so the collector sees the full
            // replayed data; only the result count is printed.
            NetDataCollector collector = new NetDataCollector();
            List<NetResultBean> results = collector.buildSessionResults(handler);
            System.out.println(results.size());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Inverse of toDnsMsg, except that an errMsg recorded as null was already turned into an empty
     * string and comes back empty, not null.
     */
    private static DnsEventData toDnsEventData(DnsEventMsg dns)
    {
        return new DnsEventData(dns.getStartSec(),
                                dns.getStartUsec(),
                                dns.getEndSec(),
                                dns.getEndUsec(),
                                dns.getPid(),
                                dns.getTid(),
                                dns.getErrCode(),
                                dns.getType(),
                                dns.getHostname(),
                                dns.getIp(),
                                dns.getErrMsg());
    }

    /**
     * Inverse of toSocketMsg; the argument order here puts socketId between tid and errCode and
     * the remote address before the local one. Content recorded as null comes back as an empty
     * array.
     */
    private static SocketEventData toSocketEventData(SocketEventMsg socket)
    {
        return new SocketEventData(socket.getStartSec(),
                                   socket.getStartUsec(),
                                   socket.getEndSec(),
                                   socket.getEndUsec(),
                                   socket.getPid(),
                                   socket.getTid(),
                                   socket.getSocketId(),
                                   socket.getErrCode(),
                                   socket.getType(),
                                   socket.getRemoteIp(),
                                   socket.getRemotePort(),
                                   socket.getLocalIp(),
                                   socket.getLocalPort(),
                                   socket.getContent());
    }

}
