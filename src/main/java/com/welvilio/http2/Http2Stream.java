/*
 * Tracks one HTTP/2 stream by taking frames one at a time through attach, which switches on the
 * byte from getFlags and routes each frame to a handler. Header-carrying frames append their
 * fragments to headerBuffer and advance a byte state: 1 started, 2 continuing, 3 headers ended, 4
 * data seen, 5 ended, 6 reset. Once the state reaches 3, the block is decoded once with the
 * HeaderDecoder into method, scheme, authority, path, a status code and headerText. DATA frames
 * only add to a running length, GOAWAY and RST_STREAM may overwrite errorCode, and SETTINGS frames
 * stage and then commit values on the decoder's settings object.
 */
package com.welvilio.http2;

import com.welvilio.buffer.FrameBuffer;
import com.welvilio.bytes.FrameException;
import com.welvilio.logging.WebSocketLogger;
import com.welvilio.hpack.HeaderDecoder;
import com.welvilio.codec.AbstractParser;
import com.welvilio.codec.ByteStream;
import com.welvilio.codec.Frame;
import com.welvilio.common.util.FrameParser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.internal.http2.Header;

public final class Http2Stream extends AbstractParser implements Frame {

    private int streamId;

    /**
     * Reported and changed through isActive and setActive; the frame handlers never read or write
     * it.
     */
    private boolean endStream;
    /**
     * Used both to decode the header block and as the holder of the pending and current SETTINGS
     * values, so those values belong to this decoder rather than to the stream.
     */
    private HeaderDecoder headerDecoder;
    /**
     * Collects every HEADERS, CONTINUATION and PUSH_PROMISE frame handled, in arrival order; DATA
     * and control frames are not kept.
     */
    private List<FrameParser> frames = new ArrayList<>();
    private String method = null;
    private String scheme = null;
    private String authority = null;
    /**
     * The four pseudo-header values stay null until a decoded block contains them, and getValue
     * joins them into a URL.
     */
    private String path = null;
    /**
     * Sums the padding-adjusted lengths of HEADERS and PUSH_PROMISE frames; CONTINUATION lengths
     * are not added.
     */
    private int headerLength;
    private int dataLength;
    /**
     * Holds the parsed status code, but a non-zero GOAWAY or RST_STREAM code received later
     * overwrites it.
     */
    private int errorCode;
    private FrameBuffer headerBuffer;

    /**
     * Stays null until a decode yields at least one header; decodeHeaders uses this null check to
     * decode the block only once.
     */
    String headerText;


    /**
     * The stream id, decoder and endStream flag are the only values kept here; the remaining
     * arguments go to AbstractParser.
     */
    public Http2Stream(boolean endStream, HeaderDecoder headerDecoder, long sstime, long sseq, int limit, int streamId) {
        // 注意此处传入0, 0
        super(sstime, sseq, 0, 0, limit, (byte) 3);
        this.streamId = streamId;
        this.headerDecoder = headerDecoder;
        this.endStream = endStream;
    }

    @Override
    public final boolean isActive() {
        return endStream;
    }

    @Override
    public final void setActive(boolean active) {
        endStream = active;
    }

    @Override
    public final boolean isValid() {
        return isEnd();
    }

    @Override
    public final boolean isEnd() {
        // -1: 解析失败, >= 5: 流已结束
        if (getState() == -1 || getState() >= 5) {
            return true;
        }
        return false;
    }

    @Override
    public final int getHeight() {
        return streamId;
    }

    @Override
    public final int getWidth() {
        return errorCode;
    }

    private int getHeaderLength() {
        return headerLength;
    }

    private int getDataLength() {
        return dataLength;
    }

    @Override
    public final String getKey() {
        return method;
    }

    @Override
    public final String getValue() {

        String httpURL = null;
        if (scheme != null && authority != null) {
            httpURL = scheme;
            if (!httpURL.endsWith("://")) {
                httpURL += "://";
            }
            httpURL += authority;
        }

        if (path != null) {
            if (httpURL == null) {
                httpURL = path;
            } else {
                if (!httpURL.endsWith("/") && !path.startsWith("/")) {
                    httpURL += "/";
                }
                httpURL += path;
            }
        }
        return httpURL;
    }

    @Override
    public final String getDescription() {
        return headerText;
    }

    @Override
    public final int getMinLength() {
        return errorCode;
    }

    private void setLimit(int limit) {
        // Writes into streamId, so getHeight reports the value passed here afterwards.
        streamId = limit;
    }

    /**
     * 对于http2，传入参数是FrameParser
     */
    @Override
    public final void attach(ByteStream bs) {

        FrameParser frame = (FrameParser) bs;
        // Frame kinds are chosen by the byte from getFlags, and the log tags in each handler name
        // them; unknown values are only logged.
        switch (frame.getFlags()) {
            case 0:
                handleData(frame);
                break;
            case 7:
                handleGoaway(frame);
                break;
            case 4:
                handleSettings(frame);
                break;
            case 6:
                logPing();
                break;
            case 2:
                logPriority();
                break;
            case 8:
                logWindowUpdate();
                break;
            case 9:
                handleContinuation(frame);
                break;
            case 5:
                handlePushPromise(frame);
                break;
            case 1:
                handleHeaders(frame);
                break;
            case 3:
                handleRstStream(frame);
                break;
            case 10:
                logAltSvc();
                break;
            case 11:
                logBlocked();
                break;
            default:
                WebSocketLogger.info("http2 TYPE_UNKNOW!!!");
                break;
        }
    }

    private void handleFrame(FrameParser frame) {
        // Routes frames exactly like attach, using the same byte values.
        byte flags = frame.getFlags();
        switch (flags) {
            case 0:
                handleData(frame);
                break;
            case 7:
                handleGoaway(frame);
                break;
            case 4:
                handleSettings(frame);
                break;
            case 6:
                logPing();
                break;
            case 2:
                logPriority();
                break;
            case 8:
                logWindowUpdate();
                break;
            case 9:
                handleContinuation(frame);
                break;
            case 5:
                handlePushPromise(frame);
                break;
            case 1:
                handleHeaders(frame);
                break;
            case 3:
                handleRstStream(frame);
                break;
            case 10:
                logAltSvc();
                break;
            case 11:
                logBlocked();
                break;
            default:
                WebSocketLogger.info("http2 TYPE_UNKNOW!!!");
                break;
        }
    }

    private void handleHeaders(FrameParser frame) {
        WebSocketLogger.info("http2 TYPE_HEADERS");
        // A HEADERS frame arriving after state 3 is logged but its fragment is still appended and
        // the state is not lowered.
        if (getState() >= 3) {
            WebSocketLogger.error("h2stream may error, after PARSE_H2_END_HEADERS should not has TYPE_HEADERS !!!");
        } else {
            // 开始解析headerBlock
            setState((byte) 1);
        }

        // 有Padding的话，减去padding长度及其1字节的长度字段
        int len = frame.readHeaderLength();
        // When padded, the pad length byte and the padding are removed from the length, for
        // example 20 with pad length 5 leaves 14.
        boolean isPadding = frame.hasPadding();
        if (isPadding) {
            int padLength = frame.getPayloadFirstByte();
            if (padLength >= 0) {
                len = len - (padLength + 1);
            } else {
                WebSocketLogger.error("error h2Frame! paddedlength is less than 0.");
            }
        }
        headerLength += len;

        if (frame.getBody() != null) {
            // Passes the adjusted length and a 1 for padded frames or 0 otherwise as the offset
            // and end arguments of appendHeaderBlock.
            appendHeaderBlock(frame.getBody().getBytes(), len, isPadding ? 1 : 0);
        }

        if (frame.isEndHeaders()) {
            setState((byte) 3);
        }
        // This flag forces state 5 even if the headers have not ended, which makes isEnd true.
        if (frame.isCompressedFlag()) {
            setState((byte) 5);
        }
        frames.add(frame);
        // Runs on every fragment, but nothing is decoded until the state reaches 3.
        decodeHeaders();
    }

    private void decodeHeaders() {
        decodeHeaders(headerDecoder);
    }

    /**
     * headers结束后解码header块
     *
     * @param hd header解码器
     */
    public final void decodeHeaders(HeaderDecoder hd) {
        // 1. 检查 headers 已结束
        // 2. 检查has not decoded
        if (getState() >= 3 && headerText == null && hd != null) {
            List<Header> hfList = null;
            try {
                hfList = hd.decode(headerBuffer.getBytes());
            } catch (Exception e) {
                WebSocketLogger.error("http2 parsed headers exception, header:" + (headerBuffer == null || headerBuffer.getBytes() == null ? null : new String(headerBuffer.getBytes())) + "\ndetail exception:" + e);
                e.printStackTrace();
            }

            // 3. 获取到 hfList
            if (hfList != null && !hfList.isEmpty()) {
                for (Header hf : hfList) {
                    // The status is parsed from the UTF-8 value first and, if that fails, from the
                    // value's toString; if both fail errorCode keeps its previous value.
                    if (Header.RESPONSE_STATUS.equals(hf.name)) {
                        try {
                            errorCode = Integer.parseInt(hf.value.utf8());
                        } catch (Exception e) {
                            WebSocketLogger.error("http2 parsing header(:status),header.value.utf8() Exception:" + e + ",value:" + hf.value.utf8());
                            try {
                                errorCode = Integer.parseInt(hf.value.toString());
                            } catch (Exception e1) {
                                WebSocketLogger.error("http2 parsing header(:status), header.value.toString() Exception:" + e1 + ",value:" + hf.value.toString());
                            }
                        }

                    } else if (Header.TARGET_METHOD.equals(hf.name)) {
                        method = hf.value.utf8();
                    } else if (Header.TARGET_SCHEME.equals(hf.name)) {
                        scheme = hf.value.utf8();
                    } else if (Header.TARGET_AUTHORITY.equals(hf.name)) {
                        authority = hf.value.utf8();
                    } else if (Header.TARGET_PATH.equals(hf.name)) {
                        path = hf.value.utf8();
                    }

                    // Every decoded header, pseudo or not, is appended as its toString followed by
                    // CRLF.
                    if (headerText == null) {
                        headerText = hf.toString() + "\r\n";
                    } else {
                        headerText += hf.toString() + "\r\n";
                    }
                }
                WebSocketLogger.info("http2 parsed header:" + headerText);
            } else {
                WebSocketLogger.error(new StringBuilder("http2 parsed headers is empty!!! header:").append((headerBuffer != null && headerBuffer.getBytes() != null) ? new String(headerBuffer.getBytes()) : null).toString());
            }
        }
    }

    /**
     * 丢弃已缓存的header块，重新开始缓存
     */
    final void startHeaderBlock(byte[] headerBlock, int offset, int end, boolean isHasPad) {
        // Any buffered fragments are cleared and replaced by a fresh buffer holding only this
        // block.
        if (headerBuffer != null) {
            headerBuffer.clear();
            headerBuffer = null;
        }
        if (headerBuffer == null) {
            headerBuffer = new FrameBuffer();
        }
        headerBuffer.append(headerBlock, offset, 0);
    }

    /**
     * 追加header块片段
     *
     * @param headerBlock hf组成, 可能是header最后的部分，也可能是中间部分，需要拼接中间部分
     */
    public final void appendHeaderBlock(byte[] headerBlock, int offset, int end) {
        // The buffer is created lazily on the first fragment and kept until startHeaderBlock
        // replaces it.
        if (headerBuffer == null) {
            headerBuffer = new FrameBuffer();
        }
        headerBuffer.append(headerBlock, offset, end);
    }

    private void handleContinuation(FrameParser frame) {
        WebSocketLogger.info("http2 TYPE_CONTINUATION");
        // Moves to state 2 only while headers are still open; after state 3 the frame is logged as
        // unexpected and still appended.
        if (getState() >= 3) {
            WebSocketLogger.error("h2stream may error, after PARSE_H2_END_HEADERS should not has PARSE_H2_CONTINUATION !!!");
        } else {
            setState((byte) 2);
        }

        // Uses the first payload byte as the offset argument; unlike HEADERS, the frame length is
        // not added to headerLength.
        appendHeaderBlock(frame.getBody().getBytes(), frame.getPayloadFirstByte(), 0);

        // State 3 here is what lets the decodeHeaders call below actually decode.
        if (frame.isEndHeaders()) {
            setState((byte) 3);
        }
        frames.add(frame);
        decodeHeaders();
    }

    /**
     * Follows the same padding, length and state steps as handleHeaders, so promised headers share
     * headerBuffer and headerLength with the stream's own headers.
     */
    private void handlePushPromise(FrameParser frame) {
        WebSocketLogger.info("http2 TYPE_PUSH_PROMISE");
        if (getState() >= 3) {
            WebSocketLogger.error("h2stream may error, after PARSE_H2_END_HEADERS should not has TYPE_PUSH_PROMISE !!!");
        } else {
            // 开始解析headerBlock
            setState((byte) 1);
        }

        // 有Padding的话，减去padding长度及其1字节的长度字段
        int len = frame.readHeaderLength();
        boolean isPadding = frame.hasPadding();
        if (isPadding) {
            int padLength = frame.getPayloadFirstByte();
            if (padLength >= 0) {
                len = len - (padLength + 1);
            } else {
                WebSocketLogger.error("error h2Frame! paddedlength is less than 0.");
            }
        }
        headerLength += len;

        if (frame.getBody() != null) {
            appendHeaderBlock(frame.getBody().getBytes(), len, isPadding ? 1 : 0);
        }

        if (frame.isEndHeaders()) {
            setState((byte) 3);
        }
        if (frame.isCompressedFlag()) {
            setState((byte) 5);
        }
        frames.add(frame);
        decodeHeaders();
    }


    private void handleData(FrameParser frame) {
        WebSocketLogger.info("http2 TYPE_DATA");
        // DATA after state 5 is logged but still counted; otherwise the state becomes 4, which
        // also moves it past 3 without lowering it.
        if (getState() >= 5) {
            WebSocketLogger.error("h2stream may error, after PARSE_H2_ENDSTREAM should not has PARSE_H2_DATA !!!");
        } else {
            // 解析到数据帧
            setState((byte) 4);
        }

        // Counts payload bytes without padding, for example length 100 with pad length 10 adds 89
        // to dataLength.
        int len = frame.readHeaderLength();
        if (frame.hasPadding()) {
            int padLength = frame.getPayloadFirstByte();
            if (padLength >= 0) {
                len = len - (padLength + 1);
            } else {
                WebSocketLogger.error("error h2Frame! paddedlength is less than 0.");
            }
        }
        dataLength += len;
        if (frame.isCompressedFlag()) {
            setState((byte) 5);
        }
    }

    private static void logPing() {
        WebSocketLogger.info("http2 TYPE_PING");
    }

    private static void logPriority() {
        WebSocketLogger.info("http2 TYPE_PRIORITY");
    }

    private static void logWindowUpdate() {
        WebSocketLogger.info("http2 TYPE_WINDOW_UPDATE");
    }

    private void handleGoaway(FrameParser frame) {
        WebSocketLogger.info("http2 TYPE_GOAWAY");
        int len = frame.readHeaderLength();

        // 前4字节为 last stream id
        if (len < 4) {
            return;
        }
        if (len - 4 < 4) {
            return;
        }

        // Reads the 4 bytes following the last stream id as an unsigned 32-bit code.
        byte[] errorCodeBytes = frame.getBody().getBytes(4, 2 * 4);
        if (errorCodeBytes == null || errorCodeBytes.length != 4) {
            WebSocketLogger.error(new StringBuilder("http2 TYPE_GOAWAY error code illegal! errorCodeBytes:").append(errorCodeBytes == null ? null : errorCodeBytes.length).toString());
            return;
        }
        long errorCodeInt = FrameException.readUint32(errorCodeBytes);

        // A zero code leaves errorCode untouched, so an earlier status survives a normal shutdown;
        // a non-zero code is cast to int and replaces it.
        if (errorCodeInt != 0) {
            errorCode = (int) errorCodeInt;
        }
    }


    /*
     * RST_STREAM
     * */
    private void handleRstStream(FrameParser frame) {
        WebSocketLogger.info("http2 TYPE_RST_STREAM");
        // 收到RST_STREAM，流标记为错误状态
        setState((byte) 6);
        byte[] errorCodeBytes = frame.getBody().getBytes();
        // The body must be exactly 4 bytes; any other size is logged and no code is stored.
        if (errorCodeBytes == null || errorCodeBytes.length != 4) {
            WebSocketLogger.error(new StringBuilder("http2 TYPE_RST_STREAM error code illegal! errorCodeBytes:").append(errorCodeBytes == null ? null : errorCodeBytes.length).toString());
            return;
        }
        long errorCodeInt = FrameException.readUint32(errorCodeBytes);
        if (errorCodeInt != 0) {
            errorCode = (int) errorCodeInt;
        }
        WebSocketLogger.info("http2 parsed RST_STREAM streamId:" + streamId + ", error code:" + errorCodeInt);
    }

    private void handleSettings(FrameParser frame) {
        WebSocketLogger.info("http2 TYPE_SETTINGS");
        FrameBuffer settings = frame.getBody();
        // The end-stream bit marks an acknowledgement here: a non-ack frame stages its values, and
        // an ack with an empty body commits the staged values.
        if (!frame.isEndStream()) {
            applySettings(frame.getBody());
        } else {
            // ack frame
            if (settings == null || settings.getBytes() == null || settings.getBytes().length <= 0) {
                // 同步到当前设置表
                applyPendingSettings();
            }
        }

    }

    /**
     * settings 的设置储存在 headerDecoder 中
     */
    private void applySettings(FrameBuffer settings) {
        // 每个设置项6字节：2字节标识 + 4字节值
        if (settings != null) {
            byte[] payload = settings.getBytes();
            // Entries are only read when the payload is a non-empty multiple of 6 bytes, for
            // example 12 bytes give two entries; a payload of 7 bytes is skipped entirely.
            if (payload != null && payload.length > 0 && payload.length % 6 == 0) {
                for (int i = 0; i < payload.length; i += 6) {
                    byte[] identifier = {payload[i], payload[i + 1]};
                    byte[] value = {payload[i + 2], payload[i + 3], payload[i + 4], payload[i + 5]};
                    short identifierValue = FrameException.readUint16(identifier);
                    int iValue = FrameException.readInt32(value);
                    // Identifiers 1 to 6 each fill one pending field, and a repeated identifier
                    // overwrites the earlier value in this payload.
                    switch (identifierValue) {
                        case 1:
                            headerDecoder.getSettings().pendingHeaderTableSize = iValue;
                            break;
                        case 2:
                            headerDecoder.getSettings().pendingEnablePush = iValue;
                            break;
                        case 3:
                            headerDecoder.getSettings().pendingMaxConcurrentStreams = iValue;
                            break;
                        case 4:
                            headerDecoder.getSettings().pendingInitialWindowSize = iValue;
                            break;
                        case 5:
                            headerDecoder.getSettings().pendingMaxFrameSize = iValue;
                            break;
                        case 6:
                            headerDecoder.getSettings().pendingMaxHeaderListSize = iValue;
                            break;
                        default:
                        // Unknown setting, ignore!
                    }
                }
            }
        }
    }

    /**
     * 同步到当前设置表
     */
    private void applyPendingSettings() {
        // Copies all six pending values into the current ones without resetting them, so a second
        // ack commits the same values again.
        headerDecoder.getSettings().headerTableSize = headerDecoder.getSettings().pendingHeaderTableSize;
        headerDecoder.getSettings().enablePush = headerDecoder.getSettings().pendingEnablePush;
        headerDecoder.getSettings().maxConcurrentStreams = headerDecoder.getSettings().pendingMaxConcurrentStreams;

        headerDecoder.getSettings().maxFrameSize = headerDecoder.getSettings().pendingMaxFrameSize;
        headerDecoder.getSettings().maxHeaderListSize = headerDecoder.getSettings().pendingMaxHeaderListSize;
        headerDecoder.getSettings().initialWindowSize = headerDecoder.getSettings().pendingInitialWindowSize;
    }


    private static void logAltSvc() {
        WebSocketLogger.info("http2 TYPE_ALTSVC");
    }

    private static void logBlocked() {
        WebSocketLogger.info("http2 TYPE_BLOCKED");
    }

}
