/*
 * Parses one HTTP request or response incrementally from byte arrays that may arrive in pieces.
 * Header scan state and body progress live in fields, so each parse call resumes where the
 * previous one stopped. parse copies header bytes into headerBuffer while moving through states
 * 0-4 on line-terminator bytes. At the blank line it splits the header, passes the start line to
 * the subclass's handleStartLine, and reads the Host, Content-Length, Transfer-Encoding,
 * Connection and Trailer values. parseBody then counts the body by length or by chunk framing
 * through states 5-14, and state -1 marks the end; body bytes are skipped rather than stored.
 */
package com.welvilio.http;

import com.welvilio.buffer.FrameBuffer;
import com.welvilio.codec.AbstractParser;
import com.welvilio.logging.WebSocketLogger;
import com.welvilio.tcp.TcpConnection;

import java.util.Queue;

/**
 * Subclasses implement handleStartLine and may override onHostHeader; parse calls both at most
 * once per message, when it reaches the blank line that ends the header.
 */
public abstract class HttpParser extends AbstractParser {

    /**
     * Collects every header byte, line terminators included, across parse calls until the blank
     * line is reached.
     */
    private FrameBuffer headerBuffer = new FrameBuffer();             //头部
    /**
     * Stays 0 unless a Content-Length or "cl:" line gives a non-zero number; a value above 0 makes
     * the body length-framed.
     */
    private int contentLength = 0;                      //定长长度
    /**
     * Counts body bytes consumed so far for a length-framed body; parseBody compares it with
     * contentLength.
     */
    private int bytesRead = 0;                      //获取的字节数
    /**
     * True only when the Transfer-Encoding value is exactly "chunked", ignoring case; it takes
     * priority over contentLength in parseBody.
     */
    private boolean chunked = false;                     //块长传
    /**
     * Decides whether a zero-size chunk is followed by a trailer section (state 11) or goes
     * straight to the final blank line (state 13).
     */
    private boolean hasTrailer = false;                  //尾部
    /**
     * Holds the size digits of the current chunk; it is reset each time a new chunk-size line
     * starts.
     */
    private FrameBuffer chunkSizeBuffer = new FrameBuffer();
    /**
     * Guards header interpretation so handleStartLine and parseHeaderLines run at most once per
     * instance.
     */
    private boolean headerParsed = false;
    private TcpConnection session;
    /**
     * Set from the Connection header; nothing else in this class reads it apart from its getter.
     */
    private boolean connectionClose = false;
    /**
     * Written by setLimit and returned by getMinLength.
     */
    private int sequence = 0;
    /**
     * Bytes of the current chunk still to skip; a zero size from parseChunkSize marks the last
     * chunk.
     */
    private int chunkRemaining = 0;

    /**
     * The connection is kept for isActive, which reads its request queue, and is handed back by
     * getKey.
     */
    public HttpParser(TcpConnection tcpConnection, long packageTimeout, long headerTimeout, int startState, int endState, int maxLength) {
        super(packageTimeout, headerTimeout, startState, endState, maxLength, (byte) 0x01);
        session = tcpConnection;
    }

    @Override
    public final int parse(byte[] src) {
        return parse(src, 0);
    }

    /**
     * 1.解析到头部结束的空行,初始化头部的各种信息
     * 2.解析头部,获取host
     * 3.解析内容,判断http内容是否完整
     */
    @Override
    public final int parse(byte[] src, int offset) {
        // Returns the offset just past the last byte consumed, so a caller can see leftover bytes
        // that belong to a following message. A null array consumes nothing.
        if (src == null) {
            return 0;
        }
        int len = src.length;

        // Each pass dispatches on the saved state. Header states loop byte by byte, and body
        // states hand off to parseBody; both stop early once the message completes.
        while (offset < len && !isEnd()) {

            // 状态0-4: 请求行与头部; 状态5-14: 内容区
            switch (getState()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // Letting len and offset change inside the header loop means one call can move
                    // straight from the header into the body.
                    len = src.length;
                    //协议头解析部分
                    while (offset < len) {
                        // Transitions: any non-terminator byte sets state 1; LINE_END[0] moves 1
                        // to 2 and 3 to 4; LINE_END[1] moves 2 to 3, 1 to 4, and from 4 ends the
                        // header. Terminators seen in state 0 leave the state unchanged.
                        byte c = src[offset++];
                        headerBuffer.append(c);
                        // Trace with L0/L1 as the two LINE_END bytes, "A L0 L1 L0 L1": A gives 1,
                        // L0 gives 2, L1 gives 3, L0 gives 4, L1 ends the header. A lone L1 line
                        // ending also works: "A L1 L1" goes 1, then 4, then end.
                        if (c == HttpConstants.LINE_END[0]) {
                            if (getState() == 1) {
                                setState((byte) 2);
                            } else if (getState() == 3) {
                                setState((byte) 4);
                            }
                        } else if (c == HttpConstants.LINE_END[1]) {
                            if (getState() == 2) {
                                setState((byte) 3);
                            } else if (getState() == 4) {
                                parseHeader:
                                {
                                    // Moving to state 5 before interpreting the header gives
                                    // parseBody its starting state for both chunked and
                                    // length-framed bodies.
                                    if (!headerParsed) {
                                        headerParsed = true; // Prevent header from being parsed twice
                                        setState((byte) 5);
                                        // The header buffer already holds every header byte
                                        // scanned above, across calls, up to this blank line.
                                        String headerStr = headerBuffer.asString();
                                        String[] errors = null;
                                        // String.split drops trailing empty strings, so the blank
                                        // line that ended the header adds no empty element to the
                                        // array.
                                        if (headerStr.contains("\r\n")) {
                                            errors = headerStr.split("\r\n");
                                        } else if (headerStr.contains("\n")) {
                                            errors = headerStr.split("\n");
                                        } else {
                                            WebSocketLogger.warn("parse Header error!Http header not contains  '\\r\\n' or '\\n'.Current Header is " + headerStr);
                                            // Leaving the labelled block skips header
                                            // interpretation only; the body check below still
                                            // runs, with the framing fields at their defaults.
                                            break parseHeader;
                                        }

                                        // For HttpResponse2, a start line that does not begin with
                                        // an HTTP version discards the header. chunked and
                                        // contentLength keep their defaults, so the code below
                                        // finishes the message with no body.
                                        if (errors != null && errors.length != 0) {
                                            // 响应须以HTTP/1.1或HTTP/1.0开头,否则丢弃头部
                                            if (this instanceof HttpResponse2 && null != errors[0]) {
                                                errors[0] = errors[0].trim();
                                                if (errors[0].startsWith("HTTP/1.1") || errors[0].startsWith("HTTP/1.0")) { // Is HTTP Response
                                                    handleStartLine(errors[0]);
                                                    parseHeaderLines(errors);
                                                } else {
                                                    headerParsed = true; // Prevent header from being parsed twice
                                                    headerBuffer.reset();
                                                }
                                            } else { // Is HTTP Request or HTTP Response
                                                handleStartLine(errors[0]);
                                                parseHeaderLines(errors);
                                            }

                                        } else {
                                            WebSocketLogger.warn("parse Header unkown exception! Current header is " + headerStr);
                                        }
                                    }
                                }

                                // head请求的response响应没有content部分
                                if ((chunked || contentLength > 0) && !isActive()) {//处理content
                                    offset = parseBody(src, offset);
                                    // This break leaves the inner byte loop; the outer loop then
                                    // resumes with whatever state parseBody set.
                                    break;
                                }
                                // For a response with no body, bytes left in this array are logged
                                // and skipped by moving offset to the end, so the return value
                                // reports them as consumed.
                                if (len > offset && this instanceof HttpResponse2) {
                                    int bbbb = src.length;
                                    WebSocketLogger.warn("HttpTransferData--------------响应数据中有脏数据,丢弃该buffer中剩余的字节大小:" + (len - offset));
                                    offset = bbbb;
                                }
                                // Reached when no body is expected, so the message ends at the
                                // blank line.
                                setState((byte) -1);
                                break;
                            } else if (getState() == 1) {
                                setState((byte) 4);
                            }
                        } else {
                            setState((byte) 1);
                        }
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    // State 6 (a length-framed body spanning calls) and states 7-14 (chunk
                    // framing) resume here on later calls.
                    offset = parseBody(src, offset);
                    break;
                default:
                    break;
            }

        }

        return offset;
    }

    private boolean isActive() {
    	// Only the last element of the queue is checked, found by converting the queue to an array
    	// and indexing size-1. Any exception during the lookup is logged and the method returns
    	// false.
    	Queue<AbstractParser> reqQueue = session.getRequests();
    	if(reqQueue != null) {
    		int size = reqQueue.size();
    		if(size > 0) {
    			try {
					Object[] objArray = reqQueue.toArray();
					AbstractParser parser = (AbstractParser)objArray[size-1];
					if(parser instanceof HttpRequest) {
						HttpRequest httpRequest = (HttpRequest) parser;
						if(httpRequest.getMethod().equalsIgnoreCase(HttpConstants.METHODS[2])) {
							return true;
						}
					}else {
						WebSocketLogger.warn("response HeadReq warning:"+parser);
					}
				} catch (Exception e) {
					WebSocketLogger.warn("response HeadReq error:"+e);
					e.printStackTrace();
				}
    		}
    		
    	}
    	
		return false;
	}

	private void isValid() {
        String headerStr = headerBuffer.asString();
        String[] errors = null;
        if(headerStr.contains("\r\n")){
            errors = headerStr.split("\r\n");
        }else if(headerStr.contains("\n")){
            errors = headerStr.split("\n");
        }else{
            WebSocketLogger.warn("parse Header error!Http header not contains  '\\r\\n' or '\\n'.Current Header is "+headerStr);
            return;
        }

        if (errors != null && errors.length != 0) {
            if (this instanceof HttpResponse2 && null != errors[0]) {
                errors[0] = errors[0].trim();
                if (errors[0].startsWith("HTTP/1.1") || errors[0].startsWith("HTTP/1.0")) { // Is HTTP Response
                    handleStartLine(errors[0]);
                    parseHeaderLines(errors);
                } else {
                    headerParsed = true; // Prevent header from being parsed twice
                    headerBuffer.reset();
                }
            } else { // Is HTTP Request or HTTP Response
                handleStartLine(errors[0]);
                parseHeaderLines(errors);
            }

        } else {
            WebSocketLogger.warn("parse Header unkown exception! Current header is "+headerStr);
        }
    }

    /**
     * 解析http的头部
     *
     * @param headerLines 头部各行,第一行为起始行
     */
    private  void parseHeaderLines(String[] headerLines) {//解析头
        // Index 0 is the start line, which parse has already handed to handleStartLine, so a
        // header of only that line has nothing more to read here.
        if (null == headerLines || headerLines.length <= 1) {
            WebSocketLogger.warn(" 请求头异常! " + headerLines);
            return;
        }
        // Each line is trimmed and matched by case-sensitive prefix. A later matching line
        // overwrites the effect of an earlier one, except that zero lengths and null values are
        // ignored by the setters.
        for (int i = 1; i < headerLines.length; i++) {
            String line = headerLines[i].trim();
            if (line.startsWith("Host")) {
                String host = extractHeaderValue(line);
                onHostHeader(host);
            } else if (line.startsWith("Content-Length")) {
                // "Content-Length: 42" sets contentLength to 42. A value that is not a number
                // parses as 0 and leaves any earlier length in place.
                setContentLength(parseContentLength(line));
            } else if (line.startsWith("cl:")) {
                // A line starting "cl:" is read exactly like Content-Length.
                setContentLength(parseContentLength(line));
            } else if (line.startsWith("Transfer-Encoding")) {
                // "Transfer-Encoding: chunked" sets chunked. "gzip, chunked" does not, because the
                // whole value is compared.
                setChunked(extractFirstValue(line));
            } else if (line.startsWith("Connection")) {
                setConnectionClose(extractFirstValue(line));
            } else if (!line.startsWith("User-Agent") && line.startsWith("Trailer")) {
                // Any non-blank Trailer value makes the parser expect a trailer section after the
                // last chunk.
                setHasTrailer(extractFirstValue(line));
            }
        }
    }

    /**
     * 头部中的host字段
     *
     * @param host host值,可能为null
     */
    public void onHostHeader(String host) {

    }

    /**
     * Receives the trimmed start line of a response when this is an HttpResponse2, and the
     * untrimmed first line otherwise.
     */
    public abstract void handleStartLine(String line);

    /**
     * Splits on ':' and parses the second part as a decimal int; a missing or non-numeric value
     * yields 0.
     */
    private static int parseContentLength(String line) { // parse Content-Length or parse cl
        if(line == null){
            return 0;
        }
        String value = null;
        if (line.startsWith("Content-Length")) {
            String[] parts = line.split(":");
            if (parts.length >= 2) {
                value = parts[1].trim();
            }
        } else if (line.startsWith("cl:")) {
            String[] parts = line.split(":");
            if (parts.length >= 2) {
                value = parts[1].trim();
            }
        }

        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                WebSocketLogger.warn(" parse ContentLength fail! " + line);
                return 0;
            }
        }
        return 0;
    }

    //Transfer-Encoding: chunked
    private static String extractFirstValue(String line) {
        if(line == null){
            return null;
        }
        // Only the text between the first and second colon is returned, trimmed; a line without a
        // colon yields null.
        String[] parts = line.split(":");
        if (parts.length >= 2) {
            return parts[1].trim();
        }
        return null;
    }

    // 保留host后面的端口
    private static String extractHeaderValue(String line) {
        if(line == null){
            return null;
        }
        // Rejoins the part after a second colon so a port survives. "Host: a:80" splits into
        // "Host", " a", "80" and returns "a:80"; anything after a third colon is dropped.
        String[] parts = line.split(":");
        if (parts.length == 2) {
            return parts[1].trim();
        } else if (parts.length >= 3) {
            return parts[1].trim() + ":" + parts[2].trim();
        }
        return null;
    }

    /**
     * 块长传模式的内容解析
     */
    private int parseChunkedBody(byte src[], int offset) {
        int len = src.length;

        while (offset < len && !isEnd()) {
            byte c = src[offset];
            boolean isIgnore = false;
            if (c == HttpConstants.LINE_END[0]) {
                if (getState() == 7) {
                    setState((byte) 8);
                } else if (getState() == 9) {
                    if (chunkRemaining <= 0) {
                        setState((byte) 10);
                    } else {
                        chunkRemaining--;
                    }
                } else if (getState() == 11) {
                    setState((byte) 12);
                } else if (getState() == 13) {
                    setState((byte) 14);
                }
                isIgnore = true;
            } else if (c == HttpConstants.LINE_END[1]) {
                if (getState() == 8) {
                    setState((byte) 9);
                    // parse chunkedSize
                    chunkRemaining = parseChunkSize(chunkSizeBuffer.getBytes());
                    if (chunkRemaining == 0) {
                        if (hasTrailer) {
                            setState((byte) 11);
                        } else {
                            setState((byte) 13);
                        }
                    } else {
                        WebSocketLogger.debug("chunked size: " + chunkRemaining);
                    }
                } else if (getState() == 10) {
                    setState((byte) 7);
                    chunkSizeBuffer.reset();
                } else if (getState() == 12) {
                    setState((byte) 13);
                } else if (getState() == 9) {
                    if (chunkRemaining > 0) {
                        chunkRemaining--;
                    }
                } else if (getState() == 14) {
                    setState((byte) -1);
                }
                isIgnore = true;
            } else {
                if (getState() == 7 || getState() == 5) {
                    chunkSizeBuffer.append(c);
                    setState((byte) 7);
                    isIgnore = true;
                } else if (chunkRemaining > 0) {
                    // 跳过本块剩余的内容
                    if (chunkRemaining >= (len - offset)) {
                        chunkRemaining -= len - offset;
                        offset = len;
                    } else {
                        offset += chunkRemaining;
                        chunkRemaining = 0;
                    }
                } else {
                    isIgnore = true;
                }
            }

            if (isIgnore) {
                offset++;
            }
        }
        return offset;
    }

    /**
     * 定长(Content-Length)的内容解析
     */
    private int parseFixedBody(byte src[], int offset) {
        int len = src.length;
        int remaining = len - offset;
        int needlen = contentLength - bytesRead;

        if (needlen > 0) {
            if (remaining < needlen) {
                addBytesRead(remaining);
                setState((byte) 6);
                offset = len;
            } else {
                addBytesRead(needlen);
                offset += needlen;
                setState((byte) -1);
            }
        }
        return offset;
    }

    /**
     * 解析http内容,支持块长传与定长两种方式
     */
    private int parseBody(byte src[], int offset) {
        // The chunked walk, with L0/L1 as the two LINE_END bytes. For "5 L0 L1 hello L0 L1 0 L0 L1
        // L0 L1": '5' goes to state 7; L0 to 8; L1 to 9 with 5 remaining; "hello" is skipped in
        // one step; L0 to 10; L1 back to 7. Then '0' to 7, L0 to 8, L1 finds size 0 and goes to
        // 13, L0 to 14, L1 to -1.
        if (chunked) {
            int len = src.length;

            while (offset < len && !isEnd()) {
                byte c = src[offset];
                boolean isIgnore = false;
                // Terminator bytes always advance offset by one, whatever the state; in state 9
                // they also count toward the chunk's remaining bytes while any remain.
                if (c == HttpConstants.LINE_END[0]) {
                    if (getState() == 7) {
                        setState((byte) 8);
                    } else if (getState() == 9) {
                        if (chunkRemaining <= 0) {
                            setState((byte) 10);
                        } else {
                            chunkRemaining--;

                        }
                    } else if (getState() == 11) {
                        setState((byte) 12);
                    } else if (getState() == 13) {
                        setState((byte) 14);
                    }
                    isIgnore = true;
                } else if (c == HttpConstants.LINE_END[1] ) {
                    if (getState() == 8) {
                        setState((byte) 9);
                        // parse chunkedSize

                        chunkRemaining = parseChunkSize(chunkSizeBuffer.getBytes());
                        // The size line is read as hex, so "1a" means 26. A line that is not plain
                        // hex parses as 0 and is handled like the last chunk.
                        if (chunkRemaining == 0) {
                            if (hasTrailer) {
                                setState((byte) 11);
                            } else {
                                setState((byte) 13);
                            }
                        } else {
                            WebSocketLogger.debug("chunked size: " + chunkRemaining);
                        }
                        
                    } else if (getState() == 10) {
                        // The terminator after a chunk's data starts the next size line, so the
                        // buffer is cleared to avoid joining the old digits to the new ones.
                        setState((byte) 7);
                        chunkSizeBuffer.reset();
                    } else if (getState() == 12) {
                        setState((byte) 13);
                    } else if (getState() == 9) {
                        if (chunkRemaining > 0) {
                            chunkRemaining--;
                        }
                    } else if (getState() == 14) {
                        setState((byte) -1);
                    }
                    isIgnore = true;
                } else {
                    // State 5 appears only on entry from the header, so the first size digit also
                    // moves the state to 7. Other bytes while no chunk data remains, such as
                    // trailer text, are skipped one at a time.
                    if (getState() == 7 || getState() == 5) {
                        chunkSizeBuffer.append(c);
                        setState((byte) 7);
                        isIgnore = true;
                    } else if (chunkRemaining > 0) {
                        // 跳过本块剩余的内容
                        if (chunkRemaining >= (len - offset)) {
                            // Skips up to the end of the array or the end of the chunk, whichever
                            // comes first. Here offset is moved directly, so the one-byte advance
                            // below is not applied.
                            chunkRemaining -= len - offset;
                            offset = len;
                        } else {
                            offset += chunkRemaining;
                            chunkRemaining = 0;
                        }
                    } else {
                        isIgnore = true;
                    }
                }

                if (isIgnore) {
                    offset++;
                }
            }
            return offset;
        } // Content-Length Body
        else if (contentLength > 0) {
            int len = src.length;
            int remaining = len - offset;
            // Example with contentLength 10: a call bringing 4 body bytes consumes them and leaves
            // state 6. A later call with 8 bytes consumes 6, sets state -1 and returns offset+6,
            // leaving 2 bytes for the caller.
            int needlen = contentLength - bytesRead;

            if (needlen > 0) {
                if (remaining < needlen) {
                    addBytesRead(remaining);
                    setState((byte) 6);
                    return len;
                } else {
                    addBytesRead(needlen);
                    setState((byte) -1);
                    return offset + needlen;
                }
            }
        }
        return offset;
    }

    /**
     * A null array or text that is not valid hex gives 0, which parseBody treats as the final
     * chunk. The bytes are decoded with the platform default charset.
     */
    private static int parseChunkSize(byte[] chunkedLengthByte) {
        if (chunkedLengthByte == null) {
            WebSocketLogger.warn("chunkedLengthBytes is null!!");
            return 0;
        }
        int ret = 0;
        try {
            String str = new String(chunkedLengthByte);
            ret = Integer.parseInt(str, 16);

        } catch (Exception e) {
            WebSocketLogger.warn("convert chunked size error" + e);
            e.printStackTrace();
            ret = 0;
        }
        return ret;
    }

    private boolean hasBody() {
        return chunked || contentLength > 0;
    }

    private int getContentLength() {
        return contentLength;
    }

    private void setContentLength(int contentLength) {
        // Zero is ignored so a later non-numeric or zero Content-Length cannot clear an earlier
        // valid one.
        if (contentLength == 0) {
            return;
        }
        this.contentLength = contentLength;
    }


    private int getBytesRead() {
        return bytesRead;
    }

    private void addBytesRead(int bytesRead) {
        this.bytesRead += bytesRead;
    }


    private int getRemainingLength() {
        return contentLength - bytesRead;
    }


    private boolean isChunked() {
        return chunked;
    }

    
    //表示要解析为块长传模式
    private void setChunked(String chunkedValue) {
        // A null value, from a line without a colon, leaves the current flag unchanged.
        if (chunkedValue != null) {
            this.chunked = chunkedValue.equalsIgnoreCase("chunked");
        }
    }

    /**
     * Only a non-blank value sets the flag; nothing here clears it again.
     */
    private void setHasTrailer(String trailerName) {
        if (trailerName != null && trailerName.trim().length() > 0) {
            this.hasTrailer = true;
        }
    }

    private boolean isConnectionClose() {
        return connectionClose;
    }

    /**
     * Lower-cases the value and looks for "close" anywhere in it, so "Close" and "keep-alive,
     * close" both set the flag.
     */
    private void setConnectionClose(String s) {
        if (s != null) {
            connectionClose = s.toLowerCase().contains("close");
        }
    }

    /**
     * Stored as the value getMinLength reports.
     */
    public final void setLimit(int limit) {
        this.sequence = limit;
    }

    @Override
    public final int getMinLength() {
        return sequence;
    }

    @Override
    public final String getDescription() {
        // Returns the collected header bytes decoded with the platform charset, or "" when the
        // buffer reports null bytes.
        if (headerBuffer.getBytes() == null) {
            return "";
        }
        byte bytes[] =  headerBuffer.getBytes();
 
        // Only the first 8192 bytes are decoded, which bounds the size of the returned string for
        // a very long header.
        if(bytes.length > 8192){
        	byte[] buf = new byte[8192];
        	System.arraycopy(bytes, 0, buf, 0, 8192);
        	bytes = buf;
        }

        return new String(bytes);
    }
    
    /**
     * Returns the connection given to the constructor.
     */
    public final TcpConnection getKey() {
		return session;
	}
    
    
}
