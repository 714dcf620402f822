/*
 * Tracks one TCP connection and turns its packet events into timing, status and parsed traffic.
 * The PacketSink callbacks move the state field through numbered states and record times as
 * offsets from the base time. The payload callbacks count bytes and hold early data in
 * inboundBuffer or outboundBuffer until createParser recognises a protocol, then feed the data to
 * the StreamParser. That parser reports finished messages back through addInboundResult and
 * addOutboundResult, which fill the requests and responses queues. isSdkRequest compares the
 * process info with the agent's configured URLs so the agent's own traffic can be ignored.
 */
package com.welvilio.tcp;

import com.welvilio.agent.SdkConfig;
import com.welvilio.common.util.DataChunk;
import com.welvilio.codec.AbstractParser;
import com.welvilio.monitor.ConnectionTracker;
import com.welvilio.http.parser.Http2Parser;
import com.welvilio.http.parser.HttpParser;
import com.welvilio.http.parser.PrivateParser;
import com.welvilio.http.parser.WebSocketParser;
import com.welvilio.buffer.FrameBuffer;
import com.welvilio.stream.ParserOwner;
import com.welvilio.stream.StreamParser;
import com.welvilio.stream.TrafficRecord;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class TcpConnection extends TrafficRecord implements ParserOwner, PacketSink {
    /**
     * Shared by all instances and incremented in each constructor before the id is assigned, so
     * the first connection gets id 1.
     */
    private static int count;
    /**
     * The callbacks set these states: 1 after a FIN, 2 after SYN, ACK or PUSH, 3 at request start,
     * 4 at response, 5 and 6 after inbound and outbound payloads, 7 for a zero-length FIN segment,
     * and 9 after a reset or markClosed. isClosed accepts 7, 8 and 9, and isEstablished accepts
     * anything from 2 up.
     */
    private static short initialState = 0;
    private static short stateOne = 1;
    private static short stateTwo = 2;
    private static short stateThree = 3;
    private static short stateFour = 4;
    private static short stateFive = 5;
    private static short stateSix = 6;
    private static short stateSeven = 7;
    private static short stateEight = 8;
    private static short stateNine = 9;
    
    /**
     * Null until createParser recognises the traffic or setParser installs one. While it is null,
     * the payload callbacks buffer data instead of parsing it.
     */
    StreamParser parser;
    
    /**
     * Package-visible so that StreamHandlerBase can release and clear it once an inbound message
     * is submitted.
     */
    FrameBuffer inboundBuffer;
    
    FrameBuffer outboundBuffer;
    /**
     * Offset from the base time of the first request, or of the first response if no request was
     * seen. Zero means unset.
     */
    private int firstOffset;
    private short state;

    private long startTime;

    /**
     * Offset from the base time, narrowed to int, taken from SYN, ACK, FIN or the first inbound
     * data.
     */
    private int dataStart;

    private int sentBytes;

    private int recvBytes;

    /**
     * Created lazily by onInboundData, after its first call, and by addSegment.
     */
    private List<DataChunk> segments = null;

    private DataChunk finSegment = null;

    private DataChunk resetSegment = null;

    private int inboundBytes;

    private int outboundBytes;

    private int inboundCount;

    private int outboundCount;

    private int connectionId;

    private int stepOffset;

    private int duration;

    private boolean reported;

    private int processId;

    private String localAddress;

    private int localPort;

    private int remotePort;

    private String remoteHost;

    private int protocol;

    private boolean finished;
    
    /**
     * Counts the payloads that went into a pre-parser buffer, including the one that led to a
     * parser being created.
     */
    private int parsedSegments = 0;

    /**
     * seqNumber, firstTime and lastTime describe the buffered bytes: the sequence of the newest
     * buffered payload and the time window from the first buffered payload to the newest. They are
     * reused when the other direction's arrival replays the buffer.
     */
    private int seqNumber = 0;
    
    private long firstTime = 0;
    
    private long lastTime = 0;
    
    /**
     * Once isLocal sets this, nothing here clears it.
     */
    private boolean local = false;
    
    private String processInfo = null;
    
    private boolean inboundDone = false;
    
    private boolean reportedFlag = false;

    private boolean ssl;

    private long sslId;

    private boolean orphanResponseHandled;

    /**
     * Concurrent queues, so finished messages can be added and drained without outside locking.
     */
    private final Queue<AbstractParser> requests = new ConcurrentLinkedQueue<AbstractParser>();

    private final Queue<AbstractParser> responses = new ConcurrentLinkedQueue<AbstractParser>();


    public TcpConnection(int pid, long timestamp, long sourceAddress, long destAddress,
            String sourceIp, int sourcePort, String destIp, int destPort) {
        super((short) 2, timestamp, sourceAddress, destAddress);
        this.startTime = 0L;
        this.firstOffset = 0;
        this.duration = 0;
        this.sentBytes = 0;
        this.recvBytes = 0;
        this.inboundBytes = 0;
        this.outboundBytes = 0;
        this.processId = pid;
        this.localAddress = sourceIp;
        this.localPort = sourcePort;
        this.remotePort = destPort;
        this.remoteHost = destIp;
        // protocol is taken from the destination port, and nothing in this class changes it later.
        this.protocol = destPort;
        this.finished = false;
        this.inboundCount = 0;
        this.outboundCount = 0;
        this.inboundBuffer = null;
        this.outboundBuffer = null;
        this.parser = null;
        this.reported = false;
        ++ count;
        this.setConnectionId(count);
        // Sets the buffers and parser to null a second time; this has no further effect on a fresh
        // instance.
        this.reset();
        ConnectionTracker.getInstance().track(this);
    }

    /**
     * Drops the buffered bytes and the parser without calling release on the buffers. Counters,
     * timings, state and queues are kept.
     */
    public final void reset() {
        this.inboundBuffer = null;
        this.outboundBuffer = null;
        this.parser = null;
    }

    private static String formatAddress(long address) {
        StringBuilder buffer = new StringBuilder();

        buffer.append(address & 0xFF).append(".");
        buffer.append((address & 0xFF00) >> 8).append(".");
        buffer.append((address & 0xFF0000) >> 16).append(".");
        buffer.append(((address & 0xFF000000) >> 24) & 0xFF);
        return buffer.toString();
    }

    @Override // PacketSink
    public final void onAck(long timestamp, int code) {
        if (code != 0) {
            setErrorCode(code);
            setResultCode(code);
            setStatus((short) 2);
        }
        // Sets dataStart to the elapsed time of the acknowledgement.
        this.dataStart = (int) (timestamp - this.getBaseTime());
        this.setElapsed(timestamp - this.getBaseTime());
        this.state = stateTwo;
    }

    @Override // PacketSink
    public final void onSyn(long timestamp, int code) {
        if (code != 0) {
            setErrorCode(code);
            setResultCode(code);
            setStatus((short) 2);
        } else {
            setErrorCode(0);
            setResultCode(0);
        }
        this.setElapsed(timestamp - this.getBaseTime());
        this.dataStart = (int) this.getElapsed();
        this.state = stateTwo;
    }

    @Override // PacketSink
    public final void onFin(long timestamp, int code) {
        if (code > 0) {
            setErrorCode(code);
            setResultCode(code);
            // 110: connection timed out
            if (code == 110) {
                this.state = stateOne;
            }
        }
        this.setElapsed(timestamp - this.getBaseTime());
        this.dataStart = (int) this.getElapsed();
        this.state = stateOne;
    }

    @Override // PacketSink
    public final void onPush(long timestamp, int code) {
        this.setElapsed(timestamp - this.getBaseTime());
        if (this.state == stateOne || this.state == initialState) {
            this.dataStart = (int) this.getElapsed();
        }
        if (code != 110) {
            this.state = stateTwo;
        }
        int currentCode = this.getErrorCode();
        if (currentCode == 0 || currentCode == 110) {
            setErrorCode(code);
            setResultCode(code);
        }
        if (code > 0) {
            setStatus((short) 2);
        } else {
            setStatus((short) 0);
        }
    }

    @Override // PacketSink
    public final void onResponseEnd(long firstSeen, long lastSeen, int code) {
        this.setElapsed(lastSeen - this.getBaseTime());
        if (this.duration == 0) {
            if (this.firstOffset == 0) {
                this.firstOffset = (int) (firstSeen - this.getBaseTime());
            }
            this.duration = (int)(this.getElapsed() - (this.firstOffset));
        }
        setErrorCode(code);
        setResultCode(code);
        state = stateFour;
    }

    @Override // PacketSink
    public final void onRequestStart(long timestamp, int code) {
        if (this.firstOffset == 0) {
            this.firstOffset = (int) (timestamp - this.getBaseTime());
        }
        setErrorCode(code);
        setResultCode(code);
        this.state = stateThree;
        this.setElapsed(timestamp - this.getBaseTime());
    }

    @Override // PacketSink
    public final void onResponseStart(long firstSeen, long lastSeen, int code) {
        onResponseEnd(firstSeen, lastSeen, code);
    }


    @Override // PacketSink
    public final void onInboundData(int sequence, int length, byte[] source, long timestamp) {
        int offset = (int) (timestamp - this.getBaseTime());
        if (this.dataStart == 0) {
            this.dataStart = offset;
            setErrorCode(length);
            setResultCode(length);
        } else {
            long dts = (long) offset;
            if (segments == null) {
                segments = new ArrayList();
            }
            segments.add(new DataChunk(dts, length, source, sequence));
        }
        if (offset > 0) {
            setElapsed((long) offset);
        }
    }

    @Override // PacketSink
    public final void onFinSegment(int sequence, int length, long timestamp) {
        timestamp -= this.getBaseTime();
        this.finSegment = new DataChunk(timestamp, length, null, sequence);
        if (length == 0) {
            state = stateSeven;
        }
        setElapsed(timestamp);
    }

    @Override // PacketSink
    public final void onResetSegment(int sequence, int length, long timestamp) {
        timestamp -= this.getBaseTime();
        this.resetSegment = new DataChunk(timestamp, length, null, sequence);
        setElapsed(timestamp);
        state = stateEight;
        state = stateNine;
    }

    @Override // PacketSink
    public final void onInboundPayload(int sequence, long payloadLength, long arrivalTime, byte[] payload) {
        if (payload == null || payload.length == 0) {
            return;
        }
        this.inboundCount += 1;
        this.inboundBytes += payload.length;
        long startTime = payloadLength - this.getBaseTime();
        long endTime = arrivalTime - this.getBaseTime();
        // With no parser yet, buffered outbound bytes decide the protocol if there are any.
        // Otherwise this payload is buffered and detection is tried again.
        if (this.parser == null) {
            if (this.outboundBuffer != null) {
                // With true, createParser always returns a parser. The buffered outbound request
                // is replayed first, with its saved sequence and time window, and then this
                // payload is parsed as a response below.
                this.parser = createParser(this.outboundBuffer, true);
                if (this.parser != null) {
                    this.parser.parseReqData(this.seqNumber, this.firstTime, this.lastTime, this.outboundBuffer.getData());
                }
            } else {
                // firstTime is relative to the base time, so a payload at exactly the base time
                // leaves it 0 and the next payload overwrites it.
                if (this.firstTime == 0) {
                    this.firstTime = startTime;
                }
                if (this.inboundBuffer == null) {
                    this.inboundBuffer = new FrameBuffer(payload);
                } else {
                    this.inboundBuffer.append(payload);
                }
                // outboundBuffer is null on this branch, so with false this returns an HttpParser
                // only once inboundBuffer holds more than 10 bytes that look like HTTP, and null
                // otherwise.
                this.parser = createParser(this.inboundBuffer, false);

                this.parsedSegments += 1;
                this.lastTime = endTime;
                this.seqNumber = sequence;

                // Not recognised yet: the bytes stay buffered, and the state and elapsed are not
                // updated.
                if (this.parser == null) {
                    return;
                }
                // Once the protocol is recognised, the whole accumulated buffer is parsed from
                // firstTime, not just this payload.
                payload = this.inboundBuffer.getData();
                startTime = this.firstTime;
            }
        }
        if (this.parser != null) {
            this.parser.parseRespData(sequence, startTime, endTime, payload);
        }
        // Reached only when a parser exists, because the branch where detection failed has already
        // returned.
        this.state = stateFive;
        setElapsed(endTime);
    }

    @Override // PacketSink
    public final void onOutboundPayload(int sequence, long payloadLength, long arrivalTime, byte[] payload) {
        if (payload == null || payload.length == 0) {
            return;
        }
        this.outboundCount += 1;
        this.outboundBytes += payload.length;

        long startTime = payloadLength - this.getBaseTime();
        long endTime = arrivalTime - this.getBaseTime();
        if (this.parser == null) {
            if (this.inboundBuffer != null) {
                // Buffered inbound bytes fix the protocol, and they are replayed as the response
                // before this request is parsed.
                this.parser = createParser(this.inboundBuffer, true);
                if (this.parser != null) {
                    this.parser.parseRespData(this.seqNumber, this.firstTime, this.lastTime, this.inboundBuffer.getData());
                }
            } else {
                if (this.firstTime == 0) {
                    this.firstTime = startTime;
                }
                if (this.outboundBuffer == null) {
                    this.outboundBuffer = new FrameBuffer(payload);
                } else {
                    this.outboundBuffer.append(payload);
                }
                // inboundBuffer is null on this branch, so createParser with false always returns
                // null here. Outbound bytes only accumulate until inbound data arrives and
                // onInboundPayload replays them, unless setParser installs a parser first.
                this.parser = createParser(this.outboundBuffer, false);

                this.parsedSegments += 1;
                this.lastTime = endTime;
                this.seqNumber = sequence;

                if (this.parser == null) {
                    return;
                }
                payload = this.outboundBuffer.getData();
                startTime = this.firstTime;
            }
        }
        if (this.parser != null) {
            this.parser.parseReqData(sequence, startTime, endTime, payload);
        }
        this.state = stateSix;
        setElapsed(endTime);
    }

    /**
     * Creates the buffer from the first payload and appends later ones. Returns the connection's
     * buffer.
     */
    private FrameBuffer appendInboundBuffer(byte[] trimmedPayload) {
        if (this.inboundBuffer == null) {
            this.inboundBuffer = new FrameBuffer(trimmedPayload);
        } else {
            this.inboundBuffer.append(trimmedPayload);
        }
        return this.inboundBuffer;
    }

    private FrameBuffer appendOutboundBuffer(byte[] trimmedPayload) {
        if (this.outboundBuffer == null) {
            this.outboundBuffer = new FrameBuffer(trimmedPayload);
        } else {
            this.outboundBuffer.append(trimmedPayload);
        }
        return this.outboundBuffer;
    }

    @Override // ParserOwner
    public final StreamParser createParser(FrameBuffer buffer, boolean flag) {
        if (flag) {
            if (TrafficRecord.isHttp(buffer)) {
                return new HttpParser(this);
            }
            if (TrafficRecord.isHttp2(buffer)) {
                return new Http2Parser(this);
            }
            return new PrivateParser(this);
        } else if (this.inboundBuffer != null) {
            if (this.inboundBuffer.size() > 10 && TrafficRecord.isHttp(this.inboundBuffer)) {
                return new HttpParser(this);
            }
            return null;
        } else if (this.outboundBuffer != null) {

            return null;
        } else {
            return null;
        }
    }

    public final int getConnectionId() {
        return this.connectionId;
    }

    private void setConnectionId(int connectionId2) {
        this.connectionId = connectionId2;
    }

    public final int getStepOffset() {
        return this.stepOffset;
    }

    private void setStepOffset(int stepOffset2) {
        this.stepOffset = stepOffset2;
    }

    public final int getDataStart() {
        return this.dataStart;
    }

    public final void setDataStart(int dataStart) {
        this.dataStart = dataStart;
    }

    public final void setFirstOffset(int firstOffset) {
        this.firstOffset = firstOffset;
    }

    public final int getFirstOffset() {
        return this.firstOffset;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final void setDuration(int duration2) {
        this.duration = duration2;
    }

    /**
     * Returns the pid that was given to the constructor.
     */
    public final int getSocketId() {
        return this.processId;
    }

    public final int getLocalPort() {
        return this.localPort;
    }

    public final int getRemotePort() {
        return this.remotePort;
    }

    public final int getProtocol() {
        return this.protocol;
    }

    private String getLocalAddress() {
        return this.localAddress;
    }

    public final String getRemoteHost() {
        return this.remoteHost;
    }

    public final void setState(short s) {
        this.state = s;
    }

    public final short getState() {
        return this.state;
    }

    /**
     * True for every state from 2 up, including the closed states 7, 8 and 9.
     */
    public final boolean isEstablished() {
        return this.state >= 2;
    }

    public final boolean isClosed() {
        return this.state == 9 || this.state == 7 || this.state == 8;
    }

    public final void markClosed() {
        this.state = stateNine;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setFinished(boolean z) {
        this.finished = true;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(long startTime2) {
        this.startTime = startTime2;
    }

    private int getSentBytes() {
        return this.sentBytes;
    }

    private void addSentBytes(int count) {
        this.sentBytes += count;
    }

    private int getRecvBytes() {
        return this.recvBytes;
    }

    private void addRecvBytes(int count) {
        this.recvBytes += count;
    }

    private List<DataChunk> getSegments() {
        return this.segments;
    }

    private int getInboundBytes() {
        return this.inboundBytes;
    }

    private int getOutboundBytes() {
        return this.outboundBytes;
    }

    private int getInboundCount() {
        return this.inboundCount;
    }

    private int getOutboundCount() {
        return this.outboundCount;
    }

    private DataChunk getFinSegment() {
        return this.finSegment;
    }

    private DataChunk getResetSegment() {
        return this.resetSegment;
    }

    /**
     * Both result getters return null until a parser exists.
     */
    public final AbstractParser getInboundResult() {
        if (this.parser != null) {
            return this.parser.getInbound();
        }
        return null;
    }

    public final AbstractParser getOutboundResult() {
        if (this.parser != null) {
            return this.parser.getOutbound();
        }
        return null;
    }

    /**
     * Appends a DataChunk exactly as onInboundData does after its first call, but with a
     * caller-supplied time offset.
     */
    public final void addSegment(long timeOffset, int payloadLength, byte[] source, int payloadOffset) {
        if (this.segments == null) {
            this.segments = new ArrayList();
        }
        DataChunk dataChunk = new DataChunk(timeOffset, payloadLength, source, payloadOffset);
        segments.add(dataChunk);
    }
    
    /**
     * A missing or empty remote host, or one containing "127.0", sets local to true. Because local
     * is never cleared, a later setRemoteHost cannot turn it back to false.
     */
    public final boolean isLocal(){
        if(remoteHost == null || "".equals(remoteHost) || remoteHost.contains("127.0")){
            this.local = true;
        }
        return this.local;
    }
    
    public final int getParsedSegments(){
        return this.parsedSegments;
    }

    @Override // ParserOwner
    public final void setParser(StreamParser parser) {
        this.parser = parser;
    }

    @Override // ParserOwner
    public final StreamParser getParser() {
        return this.parser;
    }
    
    /**
     * Only the first non-empty value is kept; later calls are ignored.
     */
    public final void setProcessInfo(String info){
        if(processInfo == null || processInfo.isEmpty()){
            this.processInfo = info;
        }
    }
    
    // 返回 ":" 之前的部分
    public final String getProcessName(){
       // Returns the text before the first ":", so "name:42" gives "name". Text without a colon,
       // or null, is returned as it is.
       if(processInfo != null && processInfo.contains(":")){
           return processInfo.substring(0, processInfo.indexOf(":"));
       }else{
           return processInfo;
       }
    }
    
    public final String getProcessInfo(){
        return processInfo;
    }
    
    public final void setRemoteHost(String info){
        this.remoteHost = info;
    }
    
    public final boolean isReported(){
        return reportedFlag;
    }
    
    public final void setReported(boolean reportedFlag) {
        this.reportedFlag = true;
    }
    
    public final void setInboundDone(boolean flag){
        this.inboundDone = true;
    }
    
    public final boolean isInboundDone(){
        return inboundDone;
    }
    
    public final boolean isWebSocket(){
        return parser != null && (parser instanceof WebSocketParser);
    }
    
    public final boolean isHttp2(){
        return parser != null && (parser instanceof Http2Parser);
    }

    public final boolean isSsl() {
        return ssl;
    }

    public final void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public final long getSslId() {
        return sslId;
    }

    public final void setSslId(long sslId) {
        this.sslId = sslId;
    }

    /**
     * Requests and responses the parser finished, in order.
     */
    public final Queue<AbstractParser> getRequests() {
        return requests;
    }

    public final Queue<AbstractParser> getResponses() {
        return responses;
    }

    /**
     * StreamHandlerBase.submitInbound calls this method, so inbound results land in requests and
     * outbound results in responses.
     */
    public final void addInboundResult(AbstractParser request) {
        requests.add(request);
    }

    public final void addOutboundResult(AbstractParser response) {
        responses.add(response);
    }

    public final boolean isOrphanResponseHandled() {
        return orphanResponseHandled;
    }

    public final void setOrphanResponseHandled(boolean handled) {
        this.orphanResponseHandled = handled;
    }

    /**
     * Narrows getDurationUs to int; values beyond the int range wrap around.
     */
    public final int getConnectTimeUs() {
        return (int) getDurationUs();
    }

    /**
     * A connection carries no DNS time of its own; results take it from the matching DNS session.
     */
    public final int getDnsTimeUs() {
        return 0;
    }

    /**
     * Adds the elapsed offset from the base time to the start time in microseconds.
     */
    public final long getEndTimeUs() {
        return getStartTimeUs() + getElapsed();
    }

    /**
     * True when the request's Host is the agent's own collector (its config or data address).
     */
    public final boolean isSdkRequest() {
        // Compares the process info, not a separate host field, with the authority (host and
        // optional port) of both configured URLs. Example: a process info of "h:80" matches a
        // configured URL whose authority is h:80.
        String host = getProcessInfo();
        return host != null && host.length() > 0
                && (host.equals(authorityOf(SdkConfig.getInstance().getDataServerUrl())) || host.equals(authorityOf(SdkConfig.getInstance().getConfigUrl())));
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed string. That exception is caught
     * as a RuntimeException and mapped to null, as is a null url, and the non-empty host in
     * isSdkRequest can never equal null.
     */
    private static String authorityOf(String url) {
        try {
            return url == null ? null : URI.create(url).getAuthority();
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public final boolean isIgnored() {
        return isSdkRequest();
    }
}
