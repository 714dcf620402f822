/*
 * Collects DNS and socket events on a background HandlerThread and turns them into a list of
 * traffic records, where DNS lookups become NetworkEvent entries and socket events create or
 * update TcpConnection entries. Callers construct the object and call start(), which records the
 * time bases and starts the thread, and then post events through sendDnsEvent and sendSocketEvent
 * as messages with what codes 0 and 1. pause() drops queued messages of both codes and refuses new
 * ones until resume(). handleDnsData and handleSocketData do the conversion, matching each socket
 * event to the newest TcpConnection by local port, socket id, SSL id or pid. All timestamps are
 * microseconds built from separate second and microsecond fields.
 */
package com.welvilio.netcollect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;
import com.welvilio.agent.SdkConfig;
import com.welvilio.common.util.NamedHandlerThread;
import com.welvilio.event.NetworkEvent;
import com.welvilio.stream.TrafficRecord;
import com.welvilio.model.NetUtils;
import com.welvilio.netbackup.NetRecordManager;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.tcp.TcpConnection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetDataHandler {


    private static final String TAG = "NetDataHandler";
    /**
     * Marker looked for inside a DNS hostname; text after it up to the closing parenthesis holds
     * CNAME targets separated by '#'.
     */
    private static final String CNAME_PREFIX = "CNAME:";

    /**
     * Set by both constructors and also reached statically through the holder instance in
     * longToIp.
     */
    private Logger2 logger = null;
    /**
     * Created but not started by the constructors; start() starts it and stop() quits its looper.
     */
    private HandlerThread handlerThread;
    /**
     * Microsecond base for the firstEventTimeUs offsets; start() seeds it from the launch uptime
     * and handleDnsData lowers it to the earliest DNS start it sees.
     */
    private long appStartTimeUs;
    private long startTimeUs;
    /**
     * Null until start() runs, so sends and message removal before start() are refused or skipped.
     */
    private Handler handler;
    /**
     * Volatile because pause/resume and the send methods can run on different threads; only the
     * send methods read it.
     */
    private volatile boolean paused;

    /**
     * Holds DNS NetworkEvent entries and TcpConnection entries together; lookups keep only entries
     * whose session type is 2 and cast them to TcpConnection, scanning from the end so the newest
     * match wins.
     */
    private List<TrafficRecord> records = new CopyOnWriteArrayList<TrafficRecord>();


    /**
     * Named copies of the numeric event type codes compared in the handlers; each name's number
     * equals its value, with two names each for 0 and 1.
     */
    private static int EVENT_TYPE_UNSET = 0;
    private static int EVENT_TYPE_1 = 1;
    private static int EVENT_TYPE_ZERO = 0;
    private static int EVENT_TYPE_ONE_ALIAS = 1;
    private static int EVENT_TYPE_2 = 2;
    private static int EVENT_TYPE_3 = 3;
    private static int EVENT_TYPE_4 = 4;
    private static int EVENT_TYPE_5 = 5;
    private static int EVENT_TYPE_6 = 6;
    private static int EVENT_TYPE_7 = 7;
    private static int EVENT_TYPE_8 = 8;
    private static int EVENT_TYPE_9 = 9;
    private static int EVENT_TYPE_10 = 10;
    private static int EVENT_TYPE_11 = 11;
    private static int EVENT_TYPE_12 = 12;
    private static int EVENT_TYPE_13 = 13;
    private static int EVENT_TYPE_14 = 14;
    private static int EVENT_TYPE_15 = 15;
    private static int EVENT_TYPE_16 = 16;
    private static int EVENT_TYPE_17 = 17;
    private static int EVENT_TYPE_18 = 18;
    private static int EVENT_TYPE_19 = 19;
    private static int EVENT_TYPE_20 = 20;
    private static int EVENT_TYPE_21 = 21;
    private static int EVENT_TYPE_22 = 22;
    private static int EVENT_TYPE_23 = 23;
    private static int EVENT_TYPE_24 = 24;
    private static int EVENT_TYPE_25 = 25;
    private static int EVENT_TYPE_26 = 26;
    private static int EVENT_TYPE_27 = 27;
    private static int EVENT_TYPE_28 = 28;
    private static int EVENT_TYPE_29 = 29;
    private static int EVENT_TYPE_30 = 30;
    private static int EVENT_TYPE_31 = 31;
    private static int EVENT_TYPE_32 = 32;

    /**
     * Package-level constructor; the char argument is not read and only selects this overload,
     * which delegates to the private one.
     */
    NetDataHandler(char ignored) {
        this();
    }

    /**
     * Creates the logger and an unstarted thread named "ActivityHandler"; no handler exists until
     * start().
     */
    private NetDataHandler() {
        logger = AgentLogger.getLogger();
        handlerThread = new NamedHandlerThread("ActivityHandler");
    }

    /**
     * 作为对外的创建对象用
     *
     */
    public NetDataHandler(byte b) {
        // Does the same setup as the private constructor without delegating to it, so both paths
        // leave the object in the same state.
        this.logger = AgentLogger.getLogger();
        this.handlerThread = new NamedHandlerThread("ActivityHandler");
    }


    /**
     * Returns the instance held by NetDataHandlerHolder, which longToIp also reads to reach the
     * logger.
     */
    public static NetDataHandler getInstance() {
        return NetDataHandlerHolder.INSTANCE;
    }

    /**
     * 启动网络处理线程
     */
    public final boolean start() {

        // Converts the configured launch uptime to microseconds by multiplying by 1000, so it can
        // be compared with the second-plus-microsecond event times.
        appStartTimeUs = SdkConfig.getInstance().getLaunchUptime() * 1000L;
        // Wall-clock start in microseconds, exposed through getStartTimeUs; event handling does
        // not read it.
        startTimeUs = System.currentTimeMillis() * 1000;
        try {
            // Failures here are logged by the catch below rather than thrown, and start() still
            // goes on to build the handler and return true.
            handlerThread.start();
            if (SdkConfig.getInstance().uploadEnabled.get()) {
                this.logger.info("Net started successed!");
            }
        } catch (Throwable e) {
            this.logger.error("NetDataHandler startHandler", e);
        }

        // The handler is bound to the thread's looper, so every message posted through
        // sendDnsEvent or sendSocketEvent is handled on that thread rather than the caller's.
        handler = new NetEventHandler(this,handlerThread.getLooper());
        return true;
    }

    /**
     * 停止网络处理线程
     */
    public final void stop() {
        // Checks handler instead of the thread, so stop() before start() does nothing; after quit
        // the thread stops being alive and both send methods return false.
        if (handler != null) {
            handlerThread.quit();
        }
    }

    /**
     * DNS事件
     * 
     * @param dnsData
     */
    final boolean sendDnsEvent(DnsEventData dnsData) {

        // Events are refused, returning false, until start() has created the handler, while the
        // thread is not running and while paused.
        if (paused || handler == null || handlerThread == null || !handlerThread.isAlive()) {

            return false;
        }
        // What code 0 marks DNS messages; removeDnsMessages removes by the same code, so the two
        // must stay equal.
        Message message = handler.obtainMessage(0, dnsData);
        return handler.sendMessage(message);
    }

    /**
     * socket事件
     * 
     * @param socketData
     */
    final boolean sendSocketEvent(SocketEventData socketData) {
        // Same refusal rules as sendDnsEvent: paused, no handler yet, or thread not running.
        if (paused || handler == null || handlerThread == null || !handlerThread.isAlive()) {

            return false;
        }
        // What code 1 marks socket messages and must match the code removed in
        // removeSocketMessages.
        Message message = handler.obtainMessage(1, socketData);
        return handler.sendMessage(message);
    }

    /**
     * Refuses new events and drops those not handled yet, until resume.
     */
    final void pause() {
        // The flag is set before the queue is cleared, so a send racing with pause is refused
        // rather than queued after the removal.
        paused = true;
        removeDnsMessages();
        removeSocketMessages();
    }

    /**
     * Only reopens sending; messages dropped by pause() are not restored.
     */
    final void resume() {
        paused = false;
    }

    /**
     * 清除所有Socket事件
     */
    final void removeSocketMessages() {
        // Removes only messages still queued; one already being handled finishes.
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    /**
     * 删除dns信息
     */
    final void removeDnsMessages() {
        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    /**
     * 获取网络事件列表
     */
    public final List<TrafficRecord> getRecords() {
        // Returns the live list rather than a copy, so callers see later additions and any changes
        // they make are seen by the lookups.
        return this.records;
    }

    /**
     * 处理DNS事件
     */
    public final void handleDnsData(Object obj) {
        // The cast below sits before the try, so an object that is not a DnsEventData throws
        // ClassCastException to the caller instead of being swallowed.
        if (obj == null) {
            return;
        }

        DnsEventData dnsData = (DnsEventData) obj;
        // The raw event goes to NetRecordManager before any validation, so lookups with empty or
        // ignored hostnames are still recorded there.
        if (SdkConfig.getInstance().launchTrackingEnabled.get()) {
            NetRecordManager.getInstance().recordDns(dnsData);
        }

        String hostName = null;
        String[] cnameArr = null;
        String cname = "";

        try {
            hostName = dnsData.getHostname();
            if (hostName == null || "".equals(hostName.trim())) {
                return;// 域名为空或者无效
            }

            // 先判断下是否存在cname的情况
            if (hostName.contains(CNAME_PREFIX)) {
                // For a hostname such as "h(CNAME: x)" the target becomes "x" and the hostname is
                // cut back to "h" on the next line.
                cname = parseCnameTarget(hostName);

                // Everything from the first '(' on is dropped; a hostname starting with '('
                // becomes empty and is skipped by the length check further down.
                hostName = hostName.substring(0, hostName.indexOf("("));
                if (!"".equals(cname)) {
                    // An empty target leaves cnameArr null, so replaceTags receives null in that
                    // case.
                    cnameArr = cname.split("#");
                }
            }

            // Filtering runs on the hostname with the CNAME part already removed.
            if (NetUtils.shouldIgnoreHost(hostName)) {
                return;
            }

            // Seconds and microseconds combine into one microsecond value, e.g. start_sec 10 and
            // start_usec 500 give 10000500.
            long startUs = dnsData.getStart_sec() * 1000000L + dnsData.getStart_usec();
            // Moving the base down to the earliest DNS start keeps startUs - appStartTimeUs
            // non-negative for this and later DNS events.
            if (appStartTimeUs == 0 || startUs < appStartTimeUs) {
                appStartTimeUs = startUs;
            }
            if (hostName != null && hostName.length() > 0) {
                // Duration is end minus start in microseconds.
                long dnsTime = dnsData.getEnd_sec() * 1000000L + dnsData.getEnd_usec() - startUs;
                // Durations below zero or above 60,000,000 µs (60 s) are logged and replaced with
                // 1000 µs, so one bad clock reading cannot distort the record.
                if (dnsTime < 0 || dnsTime > (60 * 1000 * 1000)) {
                    logger.info("异常 dnsTime:" + dnsTime);
                    dnsTime = 1000;
                }

                // Arguments in order: absolute start, offset from the app start base, duration,
                // hostname, resolved IP and error code.
                NetworkEvent r = new NetworkEvent(startUs, startUs - appStartTimeUs, dnsTime, hostName, dnsData.getIp(), dnsData.getErrCode());
                r.setTid(dnsData.getTid());
                r.setPid(dnsData.getPid());
                // 把错误消息传递过去
                r.setErrorMessage(dnsData.getErrMsg());
                r.setBackground(dnsData.isBackground());
                // The detail keeps the whole '#'-joined CNAME string, while the split array goes
                // to the tags.
                r.setDetail(cname);

                // 当cname的值被#分割开时，包含多个
                r.replaceTags(cnameArr);

                if (SdkConfig.getInstance().uploadEnabled.get()) {
                    logger.info("hostname:" + dnsData.getHostname() + ",cname:" + cname);
                }

                // Only DNS events that pass every check above are appended; failures inside the
                // try are printed and dropped.
                records.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the text between the first ':' plus one more character and the last character, e.g.
     * "h(CNAME: x)" gives "x".
     */
    private static String parseCnameTarget(String hostName) {
        int index;
        String cnameNew;
        index = hostName.indexOf(":");
        // At least one character must lie between ": " and the closing character; otherwise the
        // result is empty.
        if (hostName.length() > index + 3) {
            cnameNew = hostName.substring(index + 2, hostName.length() - 1);
        } else {
            cnameNew = "";
        }
        return cnameNew;
    }

    /**
     * 处理SOCKET事件
     */
    public final void handleSocketData(Object obj) {
        // Unlike handleDnsData, the cast below is inside the try, so a wrong type is printed and
        // dropped.
        if (obj == null) {
            return;
        }

        try {
            SocketEventData data = (SocketEventData) obj;
            // Like DNS events, the raw socket event is passed on before any filtering, including
            // the 113 early exit.
            if (SdkConfig.getInstance().launchTrackingEnabled.get()) {
                NetRecordManager.getInstance().recordSocket(data);
            }

        int errId = data.getErrCode();

        // This check runs before the switch, so error 113 ends handling for every event type,
        // close and SSL events included.
        if (errId == 113) {// 对方主机不可达返回直接返回
            if (SdkConfig.getInstance().uploadEnabled.get()) {
                logger.info("NetDataHandler" + data.getSocketId() + ",113 will return! ErrorCode:" + errId + "localPort" + data.getLocalPort() + ", targetIp:"
                        + data.getRemoteIP() + " , targetPort " + data.getRemotePort() + " type: " + data.getType());
            }
            return;
        }

        // Types 0, 1, 10, 11, 16 and 17 are accepted and ignored.
        switch (data.getType()) {
            case 1:
            case 0:
            case 16:
            case 17:
            case 11:
            case 10:
                break;

            case 24:// OK
            case 2:// 连接成功
            case 3:// 连接失败
            {
                // Connect results without a local port, remote port or remote IP are dropped
                // before any record is touched.
                int localPort = data.getLocalPort();
                int targetPort = data.getRemotePort();
                String targetIp = data.getRemoteIP();// target ip
                if (localPort == 0 || targetPort == 0 || targetIp == null || targetIp.equals("")) {
                    break;
                }

                TcpConnection tcpDetail;
                int eventType = data.getType();
                int socketId = data.getSocketId();

                // A failed connect with a positive error first looks for an existing record,
                // closed ones included, for the same port and socket id.
                if (eventType == EVENT_TYPE_3/* 3 */&& errId > 0) {
                    // If a record is found, it is marked failed only while it is open and in state
                    // 1, and handling ends either way, so no new record is made.
                    tcpDetail = findRecord(localPort, socketId, false);
                    if (tcpDetail != null) {
                        // socketError
                        if (!tcpDetail.isClosed() && tcpDetail.getState() == 1)
                        {
                            tcpDetail.setResultCode(errId);
                            tcpDetail.setErrorCode(errId);
                            tcpDetail.setStatus((short) 2);
                        }
                        break;
                    }
                }

                // An open record with the same port and socket id is taken as an earlier
                // connection that reused the port; it is closed before a new one is created.
                tcpDetail = findRecord(localPort, socketId, true);

                if (tcpDetail != null) {// 连接已经存在，关闭socket
                    tcpDetail.markClosed();
                    logDebug("Socket ResultRecordClosed, setClosed!");
                }

                // Uses the end time, which is the moment the connect result arrived.
                long startTime = data.getEnd_sec() * 1000000L + data.getEnd_usec();

                // For types 2, 3 and 24 createSessionDetail always builds a new record and appends
                // it, so the calls below never get null.
                tcpDetail = createSessionDetail(data);

                if (data.getType() == EVENT_TYPE_3) {
                    tcpDetail.onFin(startTime, errId);
                } else if (eventType == EVENT_TYPE_24) {
                    if (errId != 0) {// 包含连接失败异常，结束TCP事件
                        tcpDetail.setResultCode(errId);
                        tcpDetail.setErrorCode(errId);
                        tcpDetail.setStatus((short) 2);
                    }
                    // Type 24 fixes dataStart at 1000 µs and the elapsed time from the record's
                    // base time to the result, then moves it to state 2.
                    tcpDetail.setDataStart(1000);
                    tcpDetail.setElapsed(startTime - tcpDetail.getBaseTime());
                    tcpDetail.setState((short) 2);
                } else {
                    tcpDetail.onPush(startTime, errId);
                }
                break;
            }

            // Shares handling with a receive that fails with 111; see handleTcpConnectEnd.
            case 4:// tcp_connect_end
            case 32:
                handleTcpConnectEnd(data);
                break;

            case 5:// TCP send
            case 6:
            case 12:
            case 14:
            case 18:
            case 20:
            {
                // May create a record when none exists for the port and socket id, and returns
                // null when the newest match is closed.
                TcpConnection tcpDetail = findRecordForData(data);

                // A record that already holds a nonzero result code takes no more outbound data.
                if (tcpDetail != null && tcpDetail.getResultCode() == 0) {
                    // SSL connections skip raw payloads here; their plaintext arrives through the
                    // type 30 and 31 events instead.
                    if (!tcpDetail.isSsl()) {
                        long startTime = data.getStart_sec() * 1000000L + data.getStart_usec();
                        long endTime = data.getEnd_sec() * 1000000L + data.getEnd_usec();
                        tcpDetail.onOutboundPayload(data.getTid(), startTime, endTime, data.getContent());
                    }
                } else
                    // 关闭socket之后，还有send事件，说明这是服务器socket的响应
                {
                    logDebug("Socket TcpSendData, give up! may serversocket msg, socketid:" + data.getLocalPort() + " local port:"
                            + data.getSocketId() + " data size:" + (data.getContent() != null ? data.getContent().length : 0) + ", errId:"
                            + data.getErrCode());
                }
                break;
            }

            case 7:// TCP recv
            case 8:
            case 13:
            case 15:
            case 19:
            case 21:
            {
                // Error 111 on a receive is handled as the end of a connect attempt rather than as
                // data.
                if (errId == 111) {
                    logDebug("TCP_RECV Connection refused! errorCode 111, localPort:" + data.getLocalPort() + " targetIp:" + data.getRemoteIP());

                    handleTcpConnectEnd(data);
                    return;
                }

                int localPort = data.getLocalPort();
                int socketId = data.getSocketId();

                // Receives never create a record; only an open record for the same port and socket
                // id takes the payload.
                TcpConnection tcpDetail = findRecord(localPort, socketId, true);
                if (tcpDetail != null) {
                    if (!tcpDetail.isSsl()) {
                        long startTime = data.getStart_sec() * 1000000L + data.getStart_usec();
                        long endTime = data.getEnd_sec() * 1000000L + data.getEnd_usec();
                        tcpDetail.onInboundPayload(data.getTid(), startTime, endTime, data.getContent());

                    }
                } else {
                    logDebug("Socket TcpReceiveData, give up! socketid:" + socketId + " local port:" + localPort);
                }

                break;
            }

            case 9:// close
            case 23://close peer
            {

                int localPort = data.getLocalPort();
                int socketId = data.getSocketId();

                // Close events match on the event's pid as well and also accept closed records.
                TcpConnection tcpDetail = findRecordByPid(localPort, socketId, false, data.getPid());
                if (tcpDetail != null) {
                    // A close while in state 1 gets result 652 and status 2, and one in state 3
                    // gets 653 and status 3; other states keep their result.
                    if (tcpDetail.getState() == 1) {
                        tcpDetail.setResultCode(652);
                        tcpDetail.setErrorCode(data.getErrCode());
                        tcpDetail.setStatus((short) 2);

                    } else if (tcpDetail.getState() == 3) {
                        tcpDetail.setResultCode(653);
                        tcpDetail.setErrorCode(data.getErrCode());
                        tcpDetail.setStatus((short) 3);
                    }


                    int type = data.getType();
                    int threadId = data.getTid();
                    int code = data.getErrCode();
                    long closeTime = data.getEnd_sec() * 1000000L + data.getEnd_usec();

                    // Type 9 is passed on as a FIN segment and type 23 as a reset, both with the
                    // close time in microseconds.
                    if(type == 9) {
                        tcpDetail.onFinSegment(threadId, code, closeTime);
                        logDebug("Socket Client CloseData, socketId:" + socketId + ",localPort:" + localPort);
                    }else if(type == 23) {
                        tcpDetail.onResetSegment(threadId, code, closeTime);
                        logDebug("Socket Server CLOSE_PEER CloseData, socketId:" + socketId + ",localPort:" + localPort + ",close time:" + (closeTime - tcpDetail.getBaseTime()));
                    }else {
                        logDebug("Socket Server CloseData, socketId:" + socketId + ",localPort:" + localPort);
                    }

                } else {
                    logDebug("Socket CloseData, give up!");
                }
                break;
            }

            case 22:// SOCKET_ERROR
            {
                int localPort = data.getLocalPort();
                int socketId = data.getSocketId();
                // Socket errors only update an open record; nothing is created for them.
                TcpConnection tcpDetail = findRecord(localPort, socketId, true);

                if (tcpDetail != null) {
                    int threadId = data.getTid();
                    int errorCode = data.getErrCode();
                    byte[] errMsgByte = data.getContent();

                    // Offset in microseconds from the record's base time, cast to int.
                    int dataStart = (int) (data.getEnd_sec() * 1000000L + data.getEnd_usec() - tcpDetail.getBaseTime());

                    // The first error on a record with no dataStart sets it and the result codes,
                    // while later ones are passed to onInboundData with the error bytes.
                    if (tcpDetail.getDataStart() == 0) {
                        tcpDetail.setDataStart(dataStart);
                        tcpDetail.setResultCode(errorCode);
                        tcpDetail.setErrorCode(errorCode);
                    } else {
                        tcpDetail.onInboundData(dataStart, errorCode, errMsgByte, threadId);
                    }

                    // Elapsed is only moved for positive offsets, so an error stamped before the
                    // base time leaves it alone.
                    if (dataStart > 0) {
                        tcpDetail.setElapsed((long) dataStart);
                    }
                    logDebug("Socket SocketError, socketId:" + socketId + ",errorCode:" + errorCode);

                } else {
                    logDebug("Socket SocketError, give up! ");
                }
                break;
            }

            case 25:// native SSLSocket
            case 26:// http SSLSocket
            {
                // For these events the socket id field carries the SSL id.
                int sslId = data.getSocketId();
                // The local-port field is matched as a local port for type 25 and as a socket id
                // for type 26.
                int threadId = data.getLocalPort();// Local

                int type = data.getType();
                TcpConnection tcpDetail = null;
                if (type == EVENT_TYPE_25) {
                    tcpDetail = findRecordByLocalPort(threadId);
                } else if (type == EVENT_TYPE_26) {
                    tcpDetail = findRecordBySocketId(threadId);
                }

                if (tcpDetail != null) {
                    // The newest open non-SSL record found is marked SSL and tied to the SSL id,
                    // which later SSL events look up.
                    tcpDetail.setSsl(true);
                    tcpDetail.setSslId((long) sslId);

                } else {
                    logDebug("SSLSocket sslid:" + sslId + ", localPort:" + threadId + " has not found ResultRecord!");
                }
                break;
            }

            case 29: // SSL_HANDSHARKE_END
            case 28: // SSL_HANDSHAKE_START
            case 27:// SSL握手
            {
                int sslId = data.getSocketId();
                int sourcePort = data.getLocalPort();
                int targetPort = data.getRemotePort();
                int pid = data.getPid();

                // Finds the newest record with this SSL id, closed ones included; with no match,
                // createSessionDetail may reset a port record into an SSL one, and a closed match
                // yields null.
                TcpConnection tcpDetail = findOrCreateSslRecord(data);
                if (tcpDetail != null) {

                    long start_Sec = data.getStart_sec();
                    long start_Usec = data.getStart_usec() + start_Sec * 1000000L;
                    long end_Sec = data.getEnd_sec();
                    long end_Usec = data.getEnd_usec() + end_Sec * 1000000L;

                    int code = data.getErrCode();
                    int state = data.getType();

                    // Types 27 and 29 both close the handshake span through onResponseEnd with the
                    // event's start and end times.
                    if (state == EVENT_TYPE_27/* 27 */) {
                        tcpDetail.onResponseEnd(start_Usec, end_Usec, code);

                    } else if (state == EVENT_TYPE_28/* 28 */) {// SSL_HANDSHAKE_START
                        // The first handshake start fixes firstOffset relative to the base time;
                        // later starts keep it because it is no longer zero.
                        if (tcpDetail.getFirstOffset() == 0) {
                            long startTime = tcpDetail.getBaseTime();
                            tcpDetail.setFirstOffset((int) (start_Usec - startTime));
                        }
                        // Handshake start copies the error code, moves the record to state 3 and
                        // sets elapsed to the start offset.
                        tcpDetail.setResultCode(code);
                        tcpDetail.setErrorCode(code);
                        tcpDetail.setState((short) 3);
                        tcpDetail.setElapsed(start_Usec - tcpDetail.getBaseTime());

                    } else if (state == EVENT_TYPE_29/* 29 */) {
                        tcpDetail.onResponseEnd(start_Usec, end_Usec, code);
                    }else{
                        // 其他类型
                        if (SdkConfig.getInstance().uploadEnabled.get()) {
                            this.logger.info("NetDataHandler" + sslId + " 无效的SSLSocket 握手类型..");
                        }
                    }
                } else {
                    if (SdkConfig.getInstance().uploadEnabled.get()) {
                        logDebug("sslId:" + sslId + ", sourcePort:" + sourcePort + ",threadId:" + data.getTid() + ", can not find tcp sslsocket record");
                    }
                }
                break;
            }

            case 30://SSL_WRITE
            {
                int sslId = data.getSocketId();
                int sourcePort = data.getLocalPort();
                int targetPort = data.getRemotePort();

                // SSL writes can create or reset a record the same way handshakes do, and the
                // plaintext goes to onOutboundPayload.
                TcpConnection tcpDetail = findOrCreateSslRecord(data);
                if(tcpDetail != null) {
                    long start_Sec = data.getStart_sec();
                    long start_Usec = data.getStart_usec() + start_Sec * 1000000L;

                    long end_Sec = data.getEnd_sec();
                    long end_Usec = data.getEnd_usec() + end_Sec * 1000000L;

                    int threadId = data.getTid();

                    tcpDetail.onOutboundPayload(threadId, start_Usec, end_Usec, data.getContent());
                }
                break;
            }

            case 31://SSL_READ
            {

                int sslId = data.getSocketId();
                int sourcePort = data.getLocalPort();
                int targetPort = data.getRemotePort();

                // SSL reads only update an open SSL record; they never create one.
                TcpConnection tcpDetail = findSslRecord(sslId, sourcePort, targetPort);
                if(tcpDetail != null) {
                    long start_Sec = data.getStart_sec();
                    long start_Usec = data.getStart_usec() + start_Sec * 1000000L;

                    long end_Sec = data.getEnd_sec();
                    long end_Usec = data.getEnd_usec() + end_Sec * 1000000L;

                    tcpDetail.onInboundPayload(data.getTid(), start_Usec, end_Usec, data.getContent());

                }
                break;
            }

            // Any type not listed above is logged with its socket id, type and local port when
            // uploads are enabled.
            default:
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                    this.logger.info("NetDataHandler " + "\u672A\u77E5\u7C7B\u578B\u6570\u636E:"
							+ data.getSocketId() + "--type:" + data.getType() + "---localPort:" + data.getLocalPort());
				}
                break;
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps as the type 31 branch of handleSocketData: reads update only an open SSL record.
     */
    private void handleSslRead(SocketEventData data) {
        int sslId = data.getSocketId();
        int sourcePort = data.getLocalPort();
        int targetPort = data.getRemotePort();

        TcpConnection tcpDetail = findSslRecord(sslId, sourcePort, targetPort);
        if(tcpDetail != null) {
            long start_Sec = data.getStart_sec();
            long start_Usec = data.getStart_usec() + start_Sec * 1000000L;

            long end_Sec = data.getEnd_sec();
            long end_Usec = data.getEnd_usec() + end_Sec * 1000000L;

            tcpDetail.onInboundPayload(data.getTid(), start_Usec, end_Usec, data.getContent());

        }
    }

    /**
     * Same steps as the type 30 branch: looks up or creates the SSL record, then passes the
     * written bytes.
     */
    private void handleSslWrite(SocketEventData data) {
        int sslId = data.getSocketId();
        int sourcePort = data.getLocalPort();
        int targetPort = data.getRemotePort();

        TcpConnection tcpDetail = findOrCreateSslRecord(data);
        if(tcpDetail != null) {
            long start_Sec = data.getStart_sec();
            long start_Usec = data.getStart_usec() + start_Sec * 1000000L;

            long end_Sec = data.getEnd_sec();
            long end_Usec = data.getEnd_usec() + end_Sec * 1000000L;

            int threadId = data.getTid();

            tcpDetail.onOutboundPayload(threadId, start_Usec, end_Usec, data.getContent());
        }
    }

    /**
     * Same steps as the types 27 to 29 branch of handleSocketData.
     */
    private void handleSslHandshake(SocketEventData data) {
        int sslId = data.getSocketId();
        int sourcePort = data.getLocalPort();
        int targetPort = data.getRemotePort();
        int pid = data.getPid();

        TcpConnection tcpDetail = findOrCreateSslRecord(data);
        if (tcpDetail != null) {

            long start_Sec = data.getStart_sec();
            long start_Usec = data.getStart_usec() + start_Sec * 1000000L;
            long end_Sec = data.getEnd_sec();
            long end_Usec = data.getEnd_usec() + end_Sec * 1000000L;

            int code = data.getErrCode();
            int state = data.getType();

            if (state == EVENT_TYPE_27/* 27 */) {
                tcpDetail.onResponseEnd(start_Usec, end_Usec, code);

            } else if (state == EVENT_TYPE_28/* 28 */) {// SSL_HANDSHAKE_START
                if (tcpDetail.getFirstOffset() == 0) {
                    long startTime = tcpDetail.getBaseTime();
                    tcpDetail.setFirstOffset((int) (start_Usec - startTime));
                }
                tcpDetail.setResultCode(code);
                tcpDetail.setErrorCode(code);
                tcpDetail.setState((short) 3);
                tcpDetail.setElapsed(start_Usec - tcpDetail.getBaseTime());

            } else if (state == EVENT_TYPE_29/* 29 */) {
                tcpDetail.onResponseEnd(start_Usec, end_Usec, code);
            }else{
                // 其他类型
                if (SdkConfig.getInstance().uploadEnabled.get()) {
                    this.logger.info("NetDataHandler" + sslId + " 无效的SSLSocket 握手类型..");
                }
            }
        } else {
            if (SdkConfig.getInstance().uploadEnabled.get()) {
                logDebug("sslId:" + sslId + ", sourcePort:" + sourcePort + ",threadId:" + data.getTid() + ", can not find tcp sslsocket record");
            }
        }
    }

    /**
     * Same steps as the types 25 and 26 branch: the local-port field is matched as a port or as a
     * socket id by type.
     */
    private void handleSslSocket(SocketEventData data) {
        int sslId = data.getSocketId();
        int sourcePort = data.getLocalPort();// Local
        int type = data.getType();
        TcpConnection tcpDetail = null;
        if (type == 25) {
            tcpDetail = findRecordByLocalPort(sourcePort);
        } else if (type == 26) {
            tcpDetail = findRecordBySocketId(sourcePort);
        }

        if (tcpDetail != null) {
            tcpDetail.setSsl(true);
            tcpDetail.setSslId((long) sslId);
        } else {
            logDebug("SSLSocket sslid:" + sslId + ", localPort:" + sourcePort + " has not found ResultRecord!");
        }
    }

    /**
     * Same steps as the types 9 and 23 branch, including the pid match that allows closed records.
     */
    private void handleSocketClose(SocketEventData data) {
        int sourcePort = data.getLocalPort();
        int sslId = data.getSocketId();
        int pid = data.getPid();

        TcpConnection tcpDetail = findRecordByPid(sourcePort, sslId, false, pid);
        if (tcpDetail != null) {
            if (tcpDetail.getState() == 1) {
                tcpDetail.setResultCode(652);
                tcpDetail.setErrorCode(data.getErrCode());
                tcpDetail.setStatus((short) 2);

            } else if (tcpDetail.getState() == 3) {
                tcpDetail.setResultCode(653);
                tcpDetail.setErrorCode(data.getErrCode());
                tcpDetail.setStatus((short) 3);
            }


            int type = data.getType();
            int threadId = data.getTid();
            int code = data.getErrCode();
            long closeTime = data.getEnd_sec() * 1000000L + data.getEnd_usec();

            if (type == EVENT_TYPE_9/* 9 */) {
                tcpDetail.onFinSegment(threadId, code, closeTime);

                logDebug("Socket Client CloseData, socketId:" + sslId + ",localPort:" + sourcePort);
            } else if (type == EVENT_TYPE_23) {
                tcpDetail.onResetSegment(threadId, code, closeTime);

                logDebug("Socket Server CLOSE_PEER CloseData, socketId:" + sslId + ",localPort:" + sourcePort + ",close time:" + (closeTime - tcpDetail.getBaseTime()));
            } else {
                logDebug("Socket Server CloseData, socketId:" + sslId + ",localPort:" + sourcePort);
            }
        } else {
            logDebug("Socket CloseData, give up!");
        }
    }

    /**
     * Same steps as the receive branch without the 111 check.
     */
    private void handleTcpReceive(SocketEventData data) {
        int localPort = data.getLocalPort();
        int socketId = data.getSocketId();

        TcpConnection tcpDetail = findRecord(localPort, socketId, true);
        if (tcpDetail != null) {
            if (!tcpDetail.isSsl()) {

                int threadId = data.getTid();

                long start_Sec = data.getStart_sec();
                long start_Usec = data.getStart_usec() + start_Sec * 1000000L;

                long end_Sec = data.getEnd_sec();
                long end_Usec = data.getEnd_usec() + end_Sec * 1000000L;
                tcpDetail.onInboundPayload(threadId, start_Usec, end_Usec, data.getContent());

            }
        } else {
            logDebug("Socket TcpReceiveData, give up! socketid:" + socketId + " local port:" + localPort);
        }
    }

    /**
     * Same steps as the send branch, including creating a record when none exists.
     */
    private void handleTcpSend(SocketEventData data) {

        TcpConnection tcpDetail = findRecordForData(data);

        if (tcpDetail != null && tcpDetail.getResultCode() == 0) {
            if (!tcpDetail.isSsl()) {
                long start_Sec = data.getStart_sec();
                long start_Usec = data.getStart_usec() + start_Sec * 1000000L;

                long end_Sec = data.getEnd_sec();
                long end_Usec = data.getEnd_usec() + end_Sec * 1000000L;
                tcpDetail.onOutboundPayload(data.getTid(), start_Usec, end_Usec, data.getContent());
            }
        } else {
            logDebug("Socket TcpSendData, give up! may serversocket msg, socketid:" + data.getLocalPort() + " local port:" + data.getSocketId() + " data size:"
                    + (data.getContent() == null ? 0 : data.getContent().length) + ", errId:" + data.getErrCode());
        }
    }

    /**
     * Same steps as the type 22 branch.
     */
    private void handleSocketError(SocketEventData data) {
        int sourcePort = data.getLocalPort();
        int sslId = data.getSocketId();
        TcpConnection tcpDetail = findRecord(sourcePort, sslId, true);

        if (tcpDetail != null) {

            int threadId = data.getTid();

            int code = data.getErrCode();

            byte[] errorMsg = data.getContent();

            int delayTime = (int) (data.getEnd_sec() * 1000000L + data.getEnd_usec() - tcpDetail.getBaseTime());

            if (tcpDetail.getDataStart() == 0) {
                tcpDetail.setDataStart(delayTime);
                tcpDetail.setResultCode(code);
                tcpDetail.setErrorCode(code);
            } else {
                tcpDetail.onInboundData(delayTime, code, errorMsg, threadId);
            }

            if (delayTime > 0) {
                tcpDetail.setElapsed((long) delayTime);
            }

            logDebug("Socket SocketError, socketId:" + sslId + ",errorCode:" + code);

        } else {
            logDebug("Socket SocketError, give up! ");
        }
    }

    /**
     * 到目前为止只对部分socket进行了处理
     */
    private TcpConnection createSessionDetail(SocketEventData data)
    {
        // Builds the record an event needs when lookup found none; only newly built records are
        // appended, while SSL types reuse and reset an existing one.
        int localPort = data.getLocalPort();
        int targetPort = data.getRemotePort();
        int sslId = data.getSocketId();
        String targetAddr = data.getRemoteIP();// target ip

        long startTime = data.getStart_sec() * 1000000L + data.getStart_usec();
        // Connect duration in microseconds, end minus start, narrowed to int.
        int connectionStart = (int) (data.getEnd_sec() * 1000000L + data.getEnd_usec() - startTime);

        String localIP = data.getLocalIP();

        // Offset of the connection start from the app start base in microseconds.
        long firstEventTimeUs = startTime - this.appStartTimeUs;

         boolean created = false;
        TcpConnection tcpDetail = null;
        switch (data.getType()) {
            case 24: // 连接ok
            case 2: // 连接成功
            case 3: // 连接失败
            case 4: // tcp_connect_end
            case 32:
            {
                // Connect result and connect-end types get a fresh record whose base is the event
                // start time.
                tcpDetail = new TcpConnection(sslId, startTime, firstEventTimeUs, connectionStart, localIP, localPort, targetAddr, targetPort);
                created = true;
            }
            break;
            case 5: // TCP_SEND
            case 6:
            case 12:
            case 14:
            case 18:
            case 20:
            {
                logDebug("Lose Tcp Message , createTcpSessionDetail By TCP_SEND localPort:" + localPort + ", socketId:" + sslId);

                // A send with no known connection still gets a record, set to state 5 with
                // dataStart fixed at 1000 µs, so its payloads can be attached.
                tcpDetail = new TcpConnection(sslId, startTime, firstEventTimeUs, connectionStart, localIP, localPort, targetAddr, targetPort);
                tcpDetail.setState((short) 5);
                tcpDetail.setDataStart(1000);
                created = true;
            }
            break;
            case 27: // SSL_HANDSHARKE
                // A plain handshake event only logs; the method returns null for it and
                // findOrCreateSslRecord passes that null on.
                logDebug("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE localPort:" + localPort + ", socketId:" + sslId);
                break;

            case 28: // SSL_HANDSHAKE_START
                logDebug("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE_START localPort:" + localPort + ", socketId:" + sslId);

            // Type 28 falls through into this block after its log line, so 28 and 29 share the
            // reuse path and only 29 logs here and gets a duration.
            case 29: // SSL_HANDSHAKE_END
                if( data.getType() == EVENT_TYPE_29)
                {
                    logDebug("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE_END localPort:" + localPort + ", socketId:" + sslId);

                }
            {

                // A socket id of 0 makes findRecord match on local port alone, so the newest open
                // connection on that port becomes the SSL record.
                tcpDetail = findRecord(localPort, 0, true);
                if (tcpDetail != null) {// SSL socket

                    logDebug("getTcpSessionDetailBySocketKey and initParser localPort:" + localPort + ", socketId:" + sslId);

                    // The reused record is reset and set to state 3, SSL, with this SSL id; it is
                    // already in the list, so it is not appended again.
                    tcpDetail.reset();
                    tcpDetail.setState((short) 3);
                    tcpDetail.setDataStart(1000);
                    tcpDetail.setSsl(true);

                    tcpDetail.setSslId((long) sslId);
                    if( data.getType() == EVENT_TYPE_29)
                    {
                        tcpDetail.setDuration(1000);
                    }

                } else {
                    logDebug("Lose Tcp Message , getTcpSessionDetailBySocketKey is null, give up! wait next send message" + localPort + ", socketId:" + sslId);
                }
            }
            break;
            case 30://SSL_WRITE
            {
                logDebug("Lose Tcp Message , createTcpSessionDetail By SSL_WRITE localPort:" + localPort + ", socketId:" + sslId);

                // Same reuse as the handshake path, but the record is set to state 4 with a 1000
                // µs duration.
                tcpDetail = findRecord(localPort, 0, true);
                if(tcpDetail != null){// SSL socket
                    tcpDetail.reset();
                    tcpDetail.setState((short)4);
                    tcpDetail.setDataStart(1000);
                    tcpDetail.setSsl(true);
                    tcpDetail.setSslId((long) sslId);
                    tcpDetail.setDuration(1000);
                } else {
                    logDebug("Lose Tcp Message , getTcpSessionDetailBySocketKey is null, give up! wait next send message" + localPort + ", socketId:" + sslId
                            + ", " + new String(data.getContent()));
                }

            }
            break;

            default:
                break;
        }
        // Only records built in this call get the pid and background flag and are appended; reused
        // ones keep their list position.
        if (created && tcpDetail != null) {
            tcpDetail.setPid(data.getPid());
            tcpDetail.setBackground(data.isBackground());
            records.add(tcpDetail);
        }
        return tcpDetail;
    }

    /**
     * Handles connect-end events and receives refused with 111 by updating or creating the record
     * and fixing its result code.
     */
    private void handleTcpConnectEnd(SocketEventData data) {
        int localPort = data.getLocalPort();
        int sslId = data.getSocketId();

        // Can create a record from this event when none exists, so a connect end seen without its
        // connect result still yields a connection.
        TcpConnection tcpDetail = findRecordForData(data);
        if (tcpDetail != null)
        {
            int code = data.getErrCode();
            long endTime = data.getEnd_sec() * 1000000L + data.getEnd_usec();
            String targetIp = data.getRemoteIP();

            // The connect state is set from the end time before the result code checks below,
            // which may overwrite the code.
            tcpDetail.onPush(endTime, code);// 设置连接状态

            // A successful end with no remote IP is marked with result 652.
            if ((targetIp == null || "".equals(targetIp)) && code == 0)
            {
                tcpDetail.setResultCode(652);
                tcpDetail.setErrorCode(code);
            } else {
                // A later end that does carry an IP replaces a 652 result with its own code and
                // sets dataStart to the connect time.
                if (tcpDetail.getResultCode() == 652) {
                    tcpDetail.setResultCode(code);
                    tcpDetail.setErrorCode(code);
                    tcpDetail.setDataStart((int)tcpDetail.getConnectTimeUs());
                }
            }

            // Fills the remote host from the event only when the record has none and the event IP
            // is non-empty.
            if (tcpDetail.getRemoteHost() == null || "".equals(tcpDetail.getRemoteHost())) {
                if (targetIp != null && !targetIp.equals("")) {
                    tcpDetail.setRemoteHost(targetIp);
                }
            }
        } else {
            logDebug("Socket TcpConnectEnd, give up! socketId:" + sslId + ",localPort:" + localPort);
        }
    }

    /**
     * Same steps as the types 2, 3 and 24 branch of handleSocketData.
     */
    private void handleSocketResult(SocketEventData data) {
        int sourcePort = data.getLocalPort();
        int targetPort = data.getRemotePort();
        String targetIp = data.getRemoteIP();// target ip

        if (sourcePort == 0 || targetPort == 0 || targetIp == null || targetIp.equals("")) {
            return;
        }

        int sslId = data.getSocketId();

        int eventType = data.getType();
        int errCode = data.getErrCode();
        if (eventType == EVENT_TYPE_3/* 3 */&& errCode > 0) {
            TcpConnection resultDetail = findRecord(sourcePort, sslId, false);
            if (resultDetail != null) {
                // socketError
                if (!resultDetail.isClosed() && resultDetail.getState() == 1)
                {
                    resultDetail.setResultCode(errCode);
                    resultDetail.setErrorCode(errCode);
                    resultDetail.setStatus((short) 2);
                }
                return;
            }
        }

        TcpConnection resultDetail = findRecord(sourcePort, sslId, true);
        if (resultDetail != null) {// 连接已经存在，关闭socket
            resultDetail.markClosed();
            logDebug("Socket ResultRecordClosed, setClosed!");
        }

        long startTime = data.getEnd_sec() * 1000000L + data.getEnd_usec();

        TcpConnection tcpDetail = createSessionDetail(data);

        if (data.getType() == EVENT_TYPE_3)// 连接失败
        {
            tcpDetail.onFin(startTime, errCode);
        } else if (eventType == EVENT_TYPE_24)// 连接ok
        {
            if (errCode != 0) {// 包含连接失败异常，修改为连接失败事件，结束TCP事件
                tcpDetail.setResultCode(errCode);// 复用掉code
                tcpDetail.setErrorCode(errCode);
                tcpDetail.setStatus((short) 2);
            }
            tcpDetail.setDataStart(1000);
            tcpDetail.setElapsed(startTime - tcpDetail.getBaseTime());
            tcpDetail.setState((short) 2);
        } else {
            tcpDetail.onPush(startTime, errCode);
        }

    }

    /**
     * Marks the newest open record with this port and socket id closed, as the connect branch does
     * before creating a new one.
     */
    private void closeRecord(int localPort, int sslId) {
        TcpConnection tcpDetail = findRecord(localPort, sslId, true);
        if (tcpDetail != null) {// 连接已经存在，关闭socket
            tcpDetail.markClosed();
            logDebug("Socket ResultRecordClosed, setClosed!");
        }

    }

    /**
     * Lookup that also returns closed records.
     */
    private TcpConnection findRecordByPorts(int localPort, int socketId) {
        return findRecord(localPort, socketId, false);
    }

    /**
     * Returns the newest record for the event's port and socket id, creating one from the event
     * when none exists.
     */
    private TcpConnection findRecordForData(SocketEventData data) {
        TcpConnection tcpDetail = findRecord(data.getLocalPort(), data.getSocketId(), false);

        // No record at all is taken as a reused port whose connect event was missed, so a new
        // record is built from this event.
        if (tcpDetail == null) // 复用端口，丢失连接消息
        {
            tcpDetail = createSessionDetail(data);

        } else if (tcpDetail.isClosed()) {
            // A closed newest match is not reopened; null is returned and the caller drops the
            // event.
            logDebug("getTcpSessionDetailBySocketEventData tcpSessionDetail is Closed!!" + data.getLocalPort() + data.getSocketId());
            tcpDetail = null;
        }

        return tcpDetail;

    }

    /**
     * Lookup limited to records that are not closed.
     */
    private TcpConnection findActiveRecord(int localPort, int socketId) {
        return findRecord(localPort, socketId, true);
    }

    /**
     * SSL lookup that includes closed records, then creates when none is found and returns null
     * for a closed match.
     */
    private TcpConnection findOrCreateSslRecord(SocketEventData data) {
        TcpConnection tcpDetail = findSslRecordByPort(data.getSocketId(), data.getLocalPort(), data.getRemotePort(), false);
        if (tcpDetail == null) {
            tcpDetail = createSessionDetail(data);
        } else if (tcpDetail.isClosed()) {
            tcpDetail = null;
        }
        return tcpDetail;
    }

    /**
     * SSL lookup limited to open records.
     */
    private TcpConnection findSslRecord(int socketId, int localPort, int remotePort) {
        return findSslRecordByPort(socketId, localPort, remotePort, true);
    }

    /**
     * Finds the newest SSL record with this SSL id, narrowed by local port when positive, else by
     * remote port compared with the record's socket id, else accepted on the id alone.
     */
    private TcpConnection findSslRecordByPort(int socketId, int localPort, int remotePort, boolean excludeClosed) {
        List<TrafficRecord> models = this.records;
        if (models == null) {
            return null;
        }

        synchronized (models) {
            // Walks from the end so the newest matching connection wins over earlier ones on a
            // reused port.
            int i = models.size() - 1;
            while (i >= 0) {
                TrafficRecord model = models.get(i);
                i--;
                if (model.getSessionType() != 2) {
                    continue;
                }

                TcpConnection detail = (TcpConnection) model;

                if (excludeClosed && detail.isClosed()) {
                    continue;
                }

                // Non-SSL records never match here, even with an equal id.
                if (detail.isSsl() && socketId == detail.getSslId()) {
                    if (localPort > 0) {
                        if (localPort == detail.getLocalPort()) {
                            return detail;
                        }
                    } else if (remotePort > 0) {
                        if (remotePort == detail.getSocketId()) {
                            return detail;
                        }
                    } else if (localPort == 0 && remotePort == 0) {
                        return detail;
                    }
                }
            }
        }

        return null;
    }

    /**
     * pid 0 turns off the pid filter, so any process matches.
     */
    private TcpConnection findRecord(int localPort, int socketId, boolean excludeClosed) {
        return findRecordByPid(localPort, socketId, excludeClosed, 0);
    }

    /**
     * Match rules: with both port and socket id nonzero both must be equal; with socket id 0 only
     * the port is compared; with port 0 only the socket id is compared.
     */
    private TcpConnection findRecordByPid(int localPort, int socketId, boolean excludeClosed, int pid) {
        if (this.records == null) {
            return null;
        }

        synchronized (this.records) {
            // Scans newest to oldest, so the most recent connection for a reused port or id is
            // returned.
            int i = records.size() - 1;
            while (i >= 0) {
                TrafficRecord model = records.get(i);
                i--;
                if (model.getSessionType() != 2) {
                    continue;
                }

                TcpConnection detail = (TcpConnection) model;
                // A nonzero pid limits the search to that process's records.
                if (pid == 0 || detail.getPid() == pid) {
                    if (excludeClosed && detail.isClosed()) {
                        continue;
                    }

                    if (localPort != 0 && socketId != 0) {
                        if (detail.getLocalPort() == localPort && detail.getSocketId() == socketId) {
                            return detail;
                        }
                    } else if (socketId == 0 && detail.getLocalPort() == localPort) {
                        return detail;
                    } else if (localPort == 0 && detail.getSocketId() == socketId) {
                        return detail;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the newest open, not yet SSL record with this socket id; used when a type 26 event
     * marks a connection as SSL.
     */
    private TcpConnection findRecordBySocketId(int socketId) {
        List<TrafficRecord> models = this.records;
        if (models == null) {
            return null;
        }

        synchronized (models) {
            int i = records.size() - 1;
            while (i >= 0) {
                TrafficRecord model = records.get(i);
                i--;
                if (model.getSessionType() != 2) {
                    continue;
                }

                TcpConnection detail = (TcpConnection) model;
                // Already-SSL records are skipped, so one connection is not marked twice.
                if (!detail.isClosed() && !detail.isSsl() && detail.getSocketId() == socketId) {
                    return detail;
                }
            }
        }

        return null;
    }

    /**
     * Finds the newest open, not yet SSL record on this local port; used by type 25 events.
     */
    private TcpConnection findRecordByLocalPort(int localPort) {
        List<TrafficRecord> models = this.records;
        if (models == null) {
            return null;
        }

        synchronized (models) {
            int i = records.size() - 1;
            while (i >= 0) {
                TrafficRecord model = records.get(i);
                i--;
                if (model.getSessionType() != 2) {
                    continue;
                }

                TcpConnection detail = (TcpConnection) model;
                if (!detail.isClosed() && !detail.isSsl() && localPort == detail.getLocalPort()) {
                    return detail;
                }
            }
        }

        return null;
    }


    /**
     * 如果是ipv6 则获取最后的ipv4地址
     *
     * @param ip ipv6 or ipv4
     */
    private static String stripIpv6Prefix(String ip) {
        // Any exception from the check falls to the catch, which still strips a "::ffff:" prefix.
        try {
            // An address that NetUtils does not judge IPv4 is cut to the text after its last ':'.
            if (!NetUtils.isIpv4(ip)) {

                return ip.substring(ip.lastIndexOf(":") + 1);
            }

            // An IPv4 string carrying the "::ffff:" mapping prefix is reduced to the part after
            // the last ':'.
            if (ip.startsWith("::ffff:")) {
                ip = ip.substring(ip.lastIndexOf(":") + 1);
            }

        } catch (Exception e) {
            if (ip.startsWith("::ffff:") ){
                ip = ip.substring(ip.lastIndexOf(":") + 1);
            }
        }

        return ip;
    }

    /**
     * Prints to standard output, and only while launch tracking is enabled.
     */
    private static void logDebug(String msg) {
        if (SdkConfig.getInstance().launchTrackingEnabled.get()) {
            System.out.println("-------" + msg);
        }
    }
    /**
     * 设置app启动开始时间（微秒）
     */
    private void setAppStartTimeUs(long appStartHookTime) {

        // Replaces the base outright, unlike handleDnsData, which only lowers it.
        this.appStartTimeUs = appStartHookTime;
        logDebug("set appStartHookTimeUs " + appStartHookTime);

    }

    /**
     * 获取App启动开始时间(微秒)
     * 
     * @return
     */
    public final long getAppStartTimeUs() {
        // The value may have been lowered by handleDnsData since start().
        return this.appStartTimeUs;
    }

    /**
     * 获取开始时间(微秒)
     * 
     * @return
     */
    public final long getStartTimeUs() {
        // Set only by start(); zero before it.
        return this.startTimeUs;
    }

    private List<TrafficRecord> getRecordList() {
        return this.records;
    }

    /**
     * Empties the shared list, so later lookups find no connections and events create fresh
     * records.
     */
    private void clearRecords() {
        this.records.clear();
    }

    /**
     * timeSecs is long, so the product is computed in long, e.g. 3 s and 250 µs give 3000250.
     */
    private static long combineTimeUs(long timeSecs, long timeUs) {
        return timeSecs * 1000000 + timeUs;
    }

    private static String longToIp(long ip32) {
        // Byte-reversed copy of the input, used only in the debug log, e.g. 0x0100007F gives hex
        // 7f000001.
        long n2  = ((ip32 & 0xFF) << 24)|((ip32 & 0xFF00) << 8)|((ip32 & 0xFF0000) >> 8)|((ip32 & 0xFF000000) >> 24 & 0xFF);
        long i1 = ip32 & 0xFF;
        long i2 = ip32 & 0xFF00;
        long i3 = ip32 & 0xFF0000;
        long i4 = (ip32 & 0xFF000000) >> 24 & 0xFF;
        // Each part is shifted down to a single 0-255 value before joining with dots.
        String ip = i1 + "." + (i2 >> 8) + "." + (i3 >> 16) + "." + (i4 >> 0);
        // Logs only while uploads are enabled and NetRecordManager is not flushing.
        if (SdkConfig.getInstance().uploadEnabled.get() && !NetRecordManager.flushing) {
            NetDataHandlerHolder.INSTANCE.logger.debug("ipHex : " + Long.toHexString(n2) + " -- ipStr : " + ip,new Object[0]);
        }
        return ip;
    }


    private static String bytesToIp(byte[] ip) {
        try {
            //转化为String类型的字符串
            InetAddress address = InetAddress.getByAddress(ip);
            // InetAddress.toString gives "host/address", with an empty host here, so removing '/'
            // leaves the address text.
            return address.toString().replace("/", "");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns "" for null or empty input and removes the IPv4-mapped IPv6 prefix.
     */
    public static String normalizeIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return "";
        }

        // IPv6 映射的 IPv4 地址，剪裁前缀
        if (ip.contains("::") && ip.contains(".") && ip.startsWith("::ffff:")) {
            ip = ip.replace("::ffff:", "");
        }

        return ip;
    }
}
