/*
 * Implements a request/response protocol over a USB transport where each caller blocks until its
 * matching reply frame arrives. sendRequest registers a PendingRequest under a serial number in
 * the shared pendingRequests map. It then writes a frame made of STX, a BCD length, command code,
 * flag, serial, body, ETX and an XOR LRC, and waits on that request's lock. The OutputReader
 * thread parses incoming frames, checks length, sign, ETX and LRC, and dispatchResponse wakes the
 * request whose key matches. TimeoutMonitor expires stale entries, closeConnection wakes every
 * remaining waiter with no response, and startThreads must run before any reply can be received.
 */
package com.newland.mtypex.connection;

import com.newland.mtype.DeviceException;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtype.util.SimIdGenerator;
import com.newland.mtypex.core.CommandResult;
import com.newland.mtypex.core.Request;
import com.newland.mtypex.core.ResultStatus;
import com.newland.mtypex.core.UsbTransport;
import com.newland.mtypex.core.command.LogUtil2;
import com.newland.mtypex.connection.listener.ResponseListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AbstractDuplexDeviceConnection extends BaseDeviceConnection implements DuplexConnection {
    private static final String logTag = "AbstractDuplexDeviceConnection";

    private static DeviceLogger logger = DeviceLoggerFactory.getLogger(logTag);

    /**
     * The reader scans the input one byte at a time for this marker, so it can find the start of
     * the next frame after garbage.
     */
    private static final byte[] STX = { 0x02 };
    
    // '/'
    private static final byte[] RESPONSE_SIGN = { 0x2F };
    // '/'
    private static final byte[] REQUEST_SIGN = { 0x2F };
    // '?'
    private static final byte[] UNUSED_MARK = { 0x3F };

    // ETX
    private static final byte[] ETX = { 0x03 };

    private static final int STX_LENGTH = STX.length;
    /**
     * REQUEST_FLAG is sized from RESPONSE_SIGN; both signs are one byte, so the two flag lengths
     * are equal.
     */
    private static final int REQUEST_FLAG=RESPONSE_SIGN.length;
    private static final int RESPONSE_FLAG=RESPONSE_SIGN.length;

    private static final int SERIAL_LENGTH = 1;

    private static final int CMD_LENGTH = 2;
    private static final int LRC_LENGTH = 1;
    private static final int SIGN_LENGTH = RESPONSE_SIGN.length;
    private static final int ETX_LENGTH = ETX.length;
    
    // 报文的最小长度不能小于6个字节，最大长度不能超过1536个字节
    private static final int MIN_FRAME_LENGTH = STX_LENGTH + REQUEST_FLAG + SERIAL_LENGTH
            + CMD_LENGTH + LRC_LENGTH;
    protected static final int MAX_FRAME_LENGTH = 1536;

    /**
     * Size of the BCD length field at the start of the payload, and also of the two-character
     * response code that opens each response body in onResponse.
     */
    private static final int REQUEST_CODE_RESPONSE_CODE_LENGTH = 2;
    /**
     * Used when a caller passes a timeout of zero or less.
     */
    private static final long RESPONSE_TIMEOUT_MILLIS = 120 * 1000;

    /**
     * Keyed by the int serial of each in-flight request. The synchronizedMap guards single calls,
     * while iteration and get-then-remove sequences lock the map object explicitly.
     * closeConnection sets it to null.
     */
    private Map<Integer, PendingRequest> pendingRequests = Collections.synchronizedMap(new HashMap<Integer, PendingRequest>());
    /**
     * Shared generator for request serials; PendingRequest draws from it under the static
     * SERIAL_LOCK.
     */
    private SimIdGenerator serialIdGenerator = new SimIdGenerator(0xFE);

    private final OutputReader outputReader = new OutputReader();

    private final TimeoutMonitor timeoutMonitor = new TimeoutMonitor();

    public AbstractDuplexDeviceConnection(UsbTransport transport) {
		super(transport);
	}

    /**
     * Set once by closeConnection; the reader and monitor loops stop when they see it true.
     */
    private Boolean closed = false;


	/**
	 * Only the first call gets past the closed check. isInReadThread is true when the reader calls
	 * this from its own finally block. In that case interrupting and joining the reader is
	 * skipped, because a thread joining itself would only sit out the full second.
	 */
	private void closeConnection(boolean isInReadThread) {
        logger.debug("receiving conn close signal!");
        synchronized (closed) {
            if (!closed) {
                AbstractDuplexDeviceConnection.this.closed = true;
            } else {
                return;
            }
        }
        logger.debug("start to close connection!");
        if (!outputReader.isInterrupted() && !isInReadThread) {
            outputReader.interrupt();
            try {
                // Waits at most one second for the reader to exit before pending requests are
                // drained.
                outputReader.join(1000);
            } catch (InterruptedException e) {
            }
        }

        dumpPendingRequests();

        try {
            Map<Integer, AbstractDuplexDeviceConnection.PendingRequest> tmpRequestDataFrameMapping = null;
            // The map is detached under its own lock and the field is nulled, so the monitor and
            // dumpPendingRequests see null afterwards. The waiters are then woken from the
            // detached copy.
            synchronized (pendingRequests) {
                tmpRequestDataFrameMapping = pendingRequests;
                if (pendingRequests != null) {
                    pendingRequests = null;
                }
            }

            synchronized (tmpRequestDataFrameMapping) {
                if (tmpRequestDataFrameMapping != null) {
                    for (Integer key:tmpRequestDataFrameMapping.keySet()) {
                        PendingRequest pendingRequest = tmpRequestDataFrameMapping.get(key);
                        if (pendingRequest != null) {
                            // A null payload marks the request done and notifies its waiter, so
                            // each blocked sendRequest returns a null result instead of waiting
                            // out 120 seconds.
                            pendingRequest.onResponse(null);
                        }
                    }
                }
                tmpRequestDataFrameMapping.clear();
            }

            dumpPendingRequests();

            // The monitor's sleep catches this interrupt and returns.
            timeoutMonitor.interrupt();
        } catch (Exception e) {
            logger.warn("close connection meet error!", e);
        } finally {
            try {
                // Runs in finally so the transport is closed even if waking the waiters failed.
                implClose();
            } catch (Exception e) {
                logger.warn("close implClose meet error!", e);
            }
        }
    }

    /**
     * 数据格式是2字节的长度 + 2字节的命令号 + 1字节的请求/响应标记 + 1字节的流水号 + 数据域 + ETX
     *
     * @param isRequest
     * @param serialId
     * @param cmdCode
     * @param body
     * @return
     */
    private byte[]makePayload(boolean isRequest, byte[]serialId, byte[]cmdCode, byte[]body){
        // All three inputs are required. Only the first SERIAL_LENGTH byte of serialId and the
        // first CMD_LENGTH bytes of cmdCode are copied.
        if(serialId==null){
            throw new IllegalArgumentException("serial should not be null!");
        }
        if(cmdCode==null){
            throw new IllegalArgumentException("cmdcode should not be null!");
        }
        if(body==null){
            throw new IllegalArgumentException("body should not be null!");
        }
        // MIN_FRAME_LENGTH (6) plus ETX equals 2 length, 2 command, 1 flag, 1 serial and 1 ETX
        // bytes. A 10-byte body therefore gives a 17-byte payload; STX and LRC are added by
        // buildFrame.
        byte[] ret=new byte[MIN_FRAME_LENGTH + body.length+ ETX_LENGTH];
        logger.debug("start make request payload...");
        // The length value counts flag, serial, command and body, but not itself or ETX: a 10-byte
        // body gives 14. The first two bytes of the BCD result are copied into the length field.
        byte[] usableLen = ISOUtils.intToBCD(
                REQUEST_FLAG + SERIAL_LENGTH
                        + CMD_LENGTH + body.length,
               4,true);
        //length
        System.arraycopy(
                usableLen, 0, ret, 0,
                REQUEST_CODE_RESPONSE_CODE_LENGTH);
        logger.debug("pack up len["+ Dump.getHexDump(usableLen)+"]");
        logger.debug("pack up cmd["+ Dump.getHexDump(cmdCode)+"]");
        //cmd
        System.arraycopy(
                cmdCode,0, ret, REQUEST_CODE_RESPONSE_CODE_LENGTH,
                CMD_LENGTH);
        logger.debug("pack up signedSymbol["+ Dump.getHexDump(REQUEST_SIGN)+"]");
        //request flag
        if(isRequest)
            System.arraycopy(REQUEST_SIGN, 0, ret,
                    REQUEST_CODE_RESPONSE_CODE_LENGTH + CMD_LENGTH, REQUEST_FLAG);
        else {
            // Both signs are the same byte, so request and response payloads come out identical.
            // The reader relies on this when it rebuilds a payload to check the LRC.
            System.arraycopy(RESPONSE_SIGN, 0, ret,
                    REQUEST_CODE_RESPONSE_CODE_LENGTH + CMD_LENGTH, RESPONSE_FLAG);
        }

        logger.debug("pack up serial["+ Dump.getHexDump(serialId)+"]");
        System.arraycopy(
                serialId,0, ret,
                REQUEST_CODE_RESPONSE_CODE_LENGTH + CMD_LENGTH
                        + REQUEST_FLAG, SERIAL_LENGTH);
        logger.debug("pack up body["+ Dump.getHexDump(body)+"]");
        System.arraycopy(body, 0, ret,
                REQUEST_CODE_RESPONSE_CODE_LENGTH + CMD_LENGTH
                        + REQUEST_FLAG + SERIAL_LENGTH, body.length);

        // ETX sits directly after the body, at offset 6 + body.length.
        int idx = REQUEST_CODE_RESPONSE_CODE_LENGTH + CMD_LENGTH
                + REQUEST_FLAG + SERIAL_LENGTH + body.length;
        logger.debug("pack up ETX["+ Dump.getHexDump(ETX)+"]");
        System.arraycopy(ETX, 0, ret, idx, ETX_LENGTH);
        logger.debug("make payload finish...["+ Dump.getHexDump(ret)+"],total len:"+ret.length);
        return ret;
    }



    /**
     * 校验LRC校验码
     */
    private void verifyLrc(byte[] responsePackage, byte[] lrc) throws DeviceException {
        // Compares one-byte arrays. A mismatch raises a DeviceException, which the reader handles
        // by discarding input.
        byte[] localLrcBuffer = calculateLrc(responsePackage);
        if (!Arrays.equals(localLrcBuffer, lrc)) {
            throw new DeviceException(-100, "lrc not match!expected:"+ Dump.getHexDump(lrc)+",but is "+Dump.getHexDump(localLrcBuffer));
        }
    }

    /**
     * LRC校验，不包含STX
     */
    private byte[] calculateLrc(byte[] content) {
        // XORs every payload byte from the length field through ETX; STX is not part of the input.
        // Both callers pass at least 7 bytes, so content[0] always exists.
        byte lrc = content[0];
        // 计算数据相应的lrc码
        for (int i = 1; i < content.length; i++) {
            lrc = (byte) (lrc ^ content[i]);
        }
        return new byte[] { lrc };
    }


    /**
     * Background thread that reads frames from the transport and hands each verified response to
     * dispatchResponse. When it ends for any reason, it closes the connection.
     */
    private class OutputReader extends Thread {

		public OutputReader() {
		}
		
		
		@Override
		public void run() {
			try {
                while (!isInterrupted() && !isClosed()) {
                    try {
                        // 寻找STX
                        byte[] stx = new byte[STX.length];
                        readFully(stx);
                        // With a one-byte STX the arraycopy moves nothing, so each pass reads one
                        // fresh byte. Non-STX bytes are dropped with a 10 ms pause between them.
                        while (!Arrays.equals(stx, STX)) {
                            byte[] shifted = new byte[STX.length];
                            System.arraycopy(stx, 1, shifted, 0, STX.length - 1);
                            //shift
                            read(shifted, STX.length - 1, 1);
                            stx = shifted;
                            logger.debug("read \"stx\" :"+ Dump.getHexDump(shifted));
                            try{
                                Thread.sleep(10);
                            }catch(Exception e){}
                        }
                        try {
                            byte[] usableLenBuf = new byte[REQUEST_CODE_RESPONSE_CODE_LENGTH];
                            readFully(usableLenBuf);
                            logger.debug("get response len["+ Dump.getHexDump(usableLenBuf)+"]");
                            // Example: length bytes that decode to 14 pass the 6..1536 check, and
                            // the body is 14 - 2 - 1 - 1 = 10 bytes. Values below 6 are rejected,
                            // so every accepted body has at least the 2 bytes that onResponse
                            // needs for its response code.
                            int usableLen = (int) ISOUtils.bcdToInt(
                                    usableLenBuf, 0, 4,true);
                            logger.debug("get response len["+ Dump.getHexDump(usableLenBuf)+"]:"+usableLen);
                            if (usableLen > MAX_FRAME_LENGTH
                                    || usableLen < MIN_FRAME_LENGTH) {
                                throw new DeviceException(
                                        -100, "response len should between [" +
                                        MIN_FRAME_LENGTH + "," + MAX_FRAME_LENGTH + "],but receive "+usableLen);
                            }
                            logger.debug("got a response...");
                            byte[] cmd = new byte[CMD_LENGTH];
                            readFully(cmd);
                            logger.debug("reached cmd["+ Dump.getHexDump(cmd)+"]...");
                            byte[] signedSymbol=new byte[SIGN_LENGTH];
                            readFully(signedSymbol);
                            // Only frames that carry the shared '/' sign are accepted.
                            if(!Arrays.equals(signedSymbol,RESPONSE_SIGN)){
                                throw new DeviceException(
                                        -100, "signedSymbol not match,expected:"+Dump.getHexDump(RESPONSE_SIGN)+",but is "+Dump.getHexDump(signedSymbol));
                            }
                            byte[] serial=new byte[SERIAL_LENGTH];
                            readFully(serial);
                            logger.debug("and serial["+ Dump.getHexDump(serial)+"]");
                            int bodyLen=usableLen-cmd.length;
                            byte[] body=new byte[bodyLen-signedSymbol.length-serial.length];
                            readFully(body);
                            logger.debug("and body["+ Dump.getHexDump(body)+"]");
                            byte[] etx=new byte[ETX_LENGTH];
                            readFully(etx);
                            if(!Arrays.equals(ETX,etx)){
                                throw new DeviceException(
                                        -100, "etx not match!expected["+Dump.getHexDump(ETX)+"],but is ["+Dump.getHexDump(etx)+"]");
                            }
                            // The LRC is checked against a payload rebuilt from the parsed fields.
                            // Because the length field is recomputed from the body, the check
                            // covers that recomputed length rather than the raw received bytes.
                            byte[] payload=makePayload(false,serial,cmd,body);
                            byte[] localLrc=new byte[1];
                            //读取校验码
                            readFully(localLrc);
                            logger.debug("and lrc["+Dump.getHexDump(localLrc)+"]");
                            verifyLrc(payload,localLrc);
                            dispatchResponse(serial,body);
                        }catch(ConnectionException e){
                            // A ConnectionException while reading the frame body is logged, and
                            // the loop goes back to hunting for STX without discarding input.
                            logger.debug("meeting read timeout,may be corrupted data!",e);
                        }
                    }catch(ConnectionException e){
                        // A ConnectionException while hunting for STX just restarts the scan.
                        continue;
                    } catch (DeviceException e) {
                        logger.error("read meet unknown failed!",e);
                        // Bad length, sign, ETX or LRC calls discardInput with MAX_FRAME_LENGTH
                        // before the STX scan resumes.
                        discardInput(MAX_FRAME_LENGTH);
                    }catch(NullPointerException e){
                        // Pauses 100 ms and retries. An InterruptedException from this sleep ends
                        // the thread through the outer catch.
                        Thread.sleep(100);
                    }
                }
			} catch (InterruptedException e){
                logger.warn("output reader meet interrupt event!",e);
            } catch(DeviceOutofLineException e){
                logger.warn("output reader meet device disconnected event!",e);
            } catch(IOException e){
                logger.warn("output reader meet IOException",e);
            } catch (Exception e){
                logger.error("output reader meet fatal exception! connection should be closed!",e);
            }finally{
                logger.debug("OutputReader finished:close["+isClosed()+"],interrupt:["+isInterrupted()+"]");
                // Passes true so shutdown does not try to join the current thread.
                closeConnection(true);
            }
		}

	}

    /**
     * 记录了串号，串号请求的数据帧，以及唤醒这个请求串号线程的内部类，请求方法被阻塞的时候是通过wait()实现阻塞的，当请求的数据响应回来后，唤醒wait()中的线程
     */
    private class PendingRequest {
        /**
         * Null until a final reply is decoded; it stays null when the request is woken by timeout
         * or close.
         */
        private CommandResult response;
        /**
         * Once true, further onResponse calls return true without changing response.
         */
        private volatile boolean done=false;
        private final Object lock=new Object();
        /**
         * Age reference that TimeoutMonitor compares against timeoutMillis.
         */
        private Long createdAt=System.currentTimeMillis();
        private ResponseListener listener;

        /**
         * Map key, and the source of the serial byte in the outgoing frame.
         */
        private int serialId;
        private Request request;
        private Long timeoutMillis;

        private PendingRequest(Request request, ResponseListener listener, Long timeoutMillis) {
            this.listener = listener;
            // Serials are drawn under the static SERIAL_LOCK, which every connection instance
            // shares.
            this.serialId = serialIdGenerator.getId(SERIAL_LOCK, 2).intValue();
            this.request = request;
            // For example, a timeout of 0 becomes 120000 ms.
            this.timeoutMillis = timeoutMillis > 0 ? timeoutMillis : RESPONSE_TIMEOUT_MILLIS;
        }


        /**
         * 接受到串号请求的数据响应后，调用该方法
         *
         * @param payload
         * @return 用于判断该请求方法订阅的串号是否寻找到自己想要的数据包
         */
        public boolean onResponse(byte[] payload) {
            // Every outcome is decided under lock, so the notify pairs with the wait in await.
            synchronized (lock) {
                if(done){
                	return true;
                }
                boolean shouldNotify=true;
                if(payload!=null){
                    // The first two body bytes are a decimal response code in ASCII, and the rest
                    // is the reply data. The array named serialId holds this code. For example,
                    // "00" decodes the remainder as a normal response and "07" becomes a timeout
                    // failure.
                    byte[] serialId= new byte[REQUEST_CODE_RESPONSE_CODE_LENGTH];
                    byte[] body=new byte[payload.length - serialId.length];
                    System.arraycopy(payload, 0, serialId, 0, REQUEST_CODE_RESPONSE_CODE_LENGTH);
                    System.arraycopy(payload, REQUEST_CODE_RESPONSE_CODE_LENGTH, body, 0, body.length);
                    try {
                        String sNativeRespCode = new String(serialId,"iso8859-1");
                        // Integer.valueOf throws on a non-numeric code. The catch below turns that
                        // into a failed response with code -105 and wakes the waiter.
                        int nResponseCode = Integer.valueOf(sNativeRespCode);
                        logger.debug("receive resp nativeCode:"+nResponseCode);
                        shouldNotify=false;

                        if (nResponseCode == 0) {
                            logger.debug("start unpack response,content[" + Dump.getHexDump(body) + "]");
                            response = decodeResponse(request, body);
                            shouldNotify=true;
                        } else if (nResponseCode == 7) {
                            ProcessTimeoutException causeException = new ProcessTimeoutException(
                                    "device invoke timeout!" + nResponseCode);
                            response = new FailedResponse(causeException);
                            shouldNotify=true;
                        } else if (nResponseCode == 8) {
                            //callback模式
                            try{
                                // Code 8 delivers decoded data to the listener and leaves the
                                // request pending by returning false. dispatchResponse then keeps
                                // the entry registered for its final reply.
                                if(listener!=null){
                                    listener.onResult(decodeCallback(request,body));
                                }
                                shouldNotify=false;
                            }catch(Exception e){
                                DeviceRTException causeException = new DeviceRTException(
                                        -105,
                                        "serialize response failed![" + Dump.getHexDump(payload)+"]",e);
                                response = new FailedResponse(causeException);
                            }
                        } else {
                            DeviceInvokeException causeException = new DeviceInvokeException(
                                    sNativeRespCode,
                                    "device invoke failed!" + nResponseCode);

                            response = new FailedResponse(causeException);
                            shouldNotify=true;
                        }
                    } catch (Exception e) {
                        shouldNotify=true;
                        DeviceRTException causeException = new DeviceRTException(
                                -105,
                                "serialize response failed![" + Dump.getHexDump(payload)+"]",e);
                        response = new FailedResponse(causeException);
                    }
                }else{
                    shouldNotify=true;
                }
                // Only a final outcome wakes the waiter and sets done. Returning true tells
                // dispatchResponse to remove the entry.
                if(shouldNotify){
                    logger.debug("notify thread:"+lock+",serialId:"+this.serialId);
                	lock.notify();
                    done=true;
                }
                return shouldNotify;
            }
        }

        /**
         * 建立请求报文包
         */
        public byte[] buildFrame(){
            // Builds STX + payload + LRC. The serial is truncated to its low byte, so 0x105 would
            // be sent as 0x05. Exceptions from resolving or encoding propagate to sendRequest.
            LogUtil2 log=resolveCommand(request);
        	byte[] payload=makePayload(true, new byte[] { (byte) (serialId & 0xFF) }, log.getCommandCode(), encodeRequest(request));
            byte []lrc=calculateLrc(payload);
            byte[] dataFrame = new byte[STX_LENGTH + payload.length+ LRC_LENGTH];
            logger.debug("start pack up request...");
            logger.debug("pack up stx["+Dump.getHexDump(STX)+"]");
            System.arraycopy(STX, 0, dataFrame, 0, STX.length);

            int startPos=STX.length;
            logger.debug("pack up payload["+Dump.getHexDump(payload)+"]");
            System.arraycopy(payload, 0, dataFrame, startPos, payload.length);
            startPos=startPos+payload.length;
            logger.debug("pack up lrc["+Dump.getHexDump(lrc)+"]");
            System.arraycopy(lrc, 0, dataFrame, startPos, LRC_LENGTH);
            logger.debug("end pack up request...["+Dump.getHexDump(dataFrame)+"]");
            return dataFrame;
        }

        /**
         * Waits at most 120 s regardless of timeoutMillis; shorter timeouts depend on
         * TimeoutMonitor calling onResponse(null). Checking done first avoids waiting when the
         * reply arrived before await was entered. Returns null when woken by timeout or close.
         */
        public CommandResult await() throws InterruptedException {
            synchronized (lock) {
                logger.debug("start waiting!!thread:"+lock+",serialId:"+serialId);
                if (!done) {
                    lock.wait(TimeUnit.SECONDS.toMillis(120L));
                }
                logger.debug("notify finished!thread:"+lock+",serialId:"+serialId+" finished!");
                return response;
            }
        }


    }


    /**
     * Error code -101. The reader treats it as a read failure and keeps going rather than
     * discarding input.
     */
    public class ConnectionException extends DeviceException {
        private static final long serialVersionUID = 5681193366541171545L;

        public ConnectionException(String message) {
            super(-101, message);
        }

        public ConnectionException(String message, Throwable ex) {
            super(-101, message, ex);
        }
    }

    /**
     * Logs pending keys in hex. The null check covers calls made after closeConnection has nulled
     * the map.
     */
    private void dumpPendingRequests() {
        if (pendingRequests == null) {
            logger.debug("requestDataFrameMapping is null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("requestDataFrameMapping { ");
        for (Iterator<Integer> iter = pendingRequests.keySet()
                .iterator(); iter.hasNext();) {
            sb.append("0x" + Integer.toHexString(iter.next()) + ", ");
        }
        sb.append("}");
        logger.debug(sb.toString());
    }

	/**
	 * Delegates with no listener, so code-8 callback data is not delivered anywhere.
	 */
	@Override
	public CommandResult sendRequest(Request request, long timeout
			) throws IOException,
			InterruptedException {
		return sendRequest(request,null,timeout);
	}

    @Override
    public CommandResult sendRequest(Request request, ResponseListener listener, long timeout) throws IOException, InterruptedException {
        // Used here only to log the command code; buildFrame resolves the command again.
        LogUtil2 log=resolveCommand(request);

        PendingRequest pendingRequest = new PendingRequest(request,listener,timeout);

        // Registered before the frame is written, so a reply that arrives immediately can still be
        // matched.
        pendingRequests.put(pendingRequest.serialId, pendingRequest);
        dumpPendingRequests();

        byte[]dataframe=null;
        try{
        	dataframe = pendingRequest.buildFrame();
        }catch(Exception e){
            // Encoding failures return a FailedResponse without writing anything.
            return new FailedResponse(e);
        }
        logger.debug("send request["+Dump.getHexDump(log.getCommandCode())+"]"+", full package:"+ Dump.getHexDump(dataframe));
        // Writes are serialized on the connection object, so frames from concurrent senders do not
        // interleave on the transport.
        synchronized (this) {
            write(dataframe);
        }
        return pendingRequest.await();
    }

    /**
     * Called by the reader with the raw serial byte and body. The key is the serial byte minus
     * one: a response with serial byte 0x06 is matched to request key 5.
     */
    public void dispatchResponse(byte[] serialId,byte[] payload) {

        int nSerial = (serialId[0] & 0xFF) - 1;

        // Lookup and removal share the map lock, so TimeoutMonitor cannot remove the entry between
        // them.
        synchronized (pendingRequests) {
            dumpPendingRequests();
            // 通过串号取消请求的阻塞等待
            PendingRequest pr = pendingRequests.get(nSerial);
            if (pr != null) {
                logger.debug("notify request:"+nSerial+",data["+Dump.getHexDump(payload)+"]");
               // Removed only on a final outcome; code-8 callbacks keep the entry.
               if(pr.onResponse(payload)){
                   pendingRequests.remove(nSerial);
               }
            } else {
                logger.debug("dataFramePackage not found!by serial:" + nSerial);
            }
        }

    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        logger.debug("someone try to close connection!");
        closeConnection(false);
    }


    /**
     * Static, so serial allocation is serialized across all connection instances.
     */
    private static final Object SERIAL_LOCK = new Object();

    /**
     * Result for failures detected locally: encoding errors, code 7, other non-zero device codes
     * and undecodable replies. isFinished reports false.
     */
    private class FailedResponse implements CommandResult{
        private static final long serialVersionUID = 2145917585985176155L;
        private Throwable cause;

        public FailedResponse(Throwable cause) {
            this.cause = cause;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public ResultStatus getStatus() {
            return ResultStatus.FAILED;
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public Throwable getCause() {
            return cause;
        }

    }

    /**
     * Must run once before sendRequest can receive any reply. Thread.start throws
     * IllegalThreadStateException if it is called a second time.
     */
    protected void startThreads() {
        outputReader.start();
        timeoutMonitor.start();
    }


    /**
     * Every 120 ms, completes and removes requests whose age exceeds their timeoutMillis.
     */
    private class TimeoutMonitor extends Thread{

        @Override
        public void run(){
            Long currentTime=0L;
            while (!isInterrupted() && !isClosed()) {
                if(pendingRequests!=null){
                    currentTime=System.currentTimeMillis();
                    // Iterating a synchronizedMap view requires holding the map's lock, which also
                    // keeps dispatchResponse out during the sweep.
                    synchronized(pendingRequests) {

                        for (Iterator<Map.Entry<Integer,PendingRequest>> iter = pendingRequests.entrySet().iterator(); iter.hasNext();){
                            Map.Entry <Integer,PendingRequest> mapEntry=iter.next();

                            if(mapEntry.getValue()!=null){
                                PendingRequest pendingRequest=mapEntry.getValue();
                                // Example: createdAt 1000, timeoutMillis 5000 and now 6001 give a
                                // threshold of 1001, so the request expires and its waiter returns
                                // null.
                                long timeout=currentTime-pendingRequest.timeoutMillis;
                                if(pendingRequest.createdAt<timeout){
                                    logger.debug("notify a timeout cmd!"+pendingRequest.serialId);
                                    dumpPendingRequests();

                                    pendingRequest.onResponse(null);
                                }
                                else{
                                    // continue skips the iter.remove below; expired entries and
                                    // null values fall through to it and are removed.
                                    continue;
                                }
                            }
                            iter.remove();
                        }
                    }
                    try {
                        Thread.sleep(120);
                    } catch (InterruptedException e) {
                        // The interrupt from closeConnection ends the monitor here.
                        return;
                    }
                }
            }
        }
    }
    
}
