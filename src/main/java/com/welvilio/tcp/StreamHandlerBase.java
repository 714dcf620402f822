/*
 * Base for stream parsers that are bound to one TcpConnection. It holds the inbound and outbound
 * result parsers, plus an active flag that TcpStreamParser clears after its first successful read.
 * It also has static helpers that skip filler bytes in captured data. When a finished message is
 * handed to the connection's result queue, the connection's buffered bytes for that direction are
 * released and cleared at the same moment, so later payloads start a new buffer.
 */
package com.welvilio.tcp;

import com.welvilio.http.HttpConstants;
import com.welvilio.logging.WebSocketLogger;
import com.welvilio.codec.AbstractParser;
import com.welvilio.stream.StreamParser;

public abstract class StreamHandlerBase implements StreamParser {

    public AbstractParser outbound;

    public AbstractParser inbound;

    private TcpConnection session;

    private boolean active;

    public StreamHandlerBase(TcpConnection session){
        this.active = true;
        this.session = session;
    }

    public final TcpConnection getSession() { return session; }

    public final boolean isActive() { return active; }

    public final void deactivate(boolean inbound) {
        active = false;
    }

    @Override // StreamParser
    public final void submitInbound(AbstractParser parser) {
        // A null session or parser does nothing, and the session's buffer is left in place.
        if (session != null && parser != null) {
            // The message goes to the connection's requests queue. Only then is the inbound
            // FrameBuffer released and set to null.
            session.addInboundResult(parser);
            if (session.inboundBuffer != null) {
                session.inboundBuffer.release();
                session.inboundBuffer = null;
            }
        }
    }

    @Override // StreamParser
    public void submitOutbound(AbstractParser parser) {
        if (session != null && parser != null) {
            session.addOutboundResult(parser);
            if (session.outboundBuffer != null) {
                session.outboundBuffer.release();
                session.outboundBuffer = null;
            }
        }
    }

    /**
     * Returns the index of the first nonzero byte at or after dataOffset, or data.length if only
     * zeros remain. Null data returns dataOffset unchanged. Example: {0, 0, 7} from offset 0 gives
     * 2. One debug line is logged for each skipped byte.
     */
    public static int skipLeadingZeros(byte[] data, int dataOffset) {
        if (data == null) {
            return dataOffset;
        }

        int index = dataOffset;
        // 处理完整数据结尾多余的空字符.
        while (index < data.length
                && data[index] == (byte) 0) {
            index++;
            WebSocketLogger.debug("处理完整数据结尾多余的空字符.");
        }
        return index;
    }

    /**
     * Skips every byte except one that equals a trailingMarks entry while being neither zero nor a
     * leadingMarks entry. The result is the index of the first such byte at or after dos, or
     * body.length if there is none. A null body returns dos.
     */
    public static int skipTrailingNoise(byte[] body, int dos) {
        if (body == null) {
            return dos;
        }

        int index = dos;
        // 处理响应数据末尾多余字符.
        while (index < body.length
                && ( (body[index] == (byte)0)
                    || body[index] == HttpConstants.leadingMarks[0]
                    || body[index] == HttpConstants.leadingMarks[1]
                    || (body[index] != HttpConstants.trailingMarks[0]
                        && body[index] != HttpConstants.trailingMarks[1]) ) ){
            index++;
            WebSocketLogger.debug("处理响应数据末尾多余字符.");
        }
        return index;
    }

    /**
     * A finished response goes to the connection; HTTP/1 handles 1xx responses itself.
     */
    @Override // StreamParser
    public void handleInterimResponse(AbstractParser response) {
        // Interim responses take the same path as final ones here: they are queued as outbound
        // results and the outbound buffer is released.
        submitOutbound(response);
    }

    @Override // StreamParser
    public final AbstractParser getInbound() {
        return inbound;
    }

    @Override // StreamParser
    public final AbstractParser getOutbound() {
        return outbound;
    }

    /**
     * Both parse hooks are left to subclasses; nothing in this class calls them.
     */
    public abstract AbstractParser parseOutbound(int index, long startTime, long endTime);

    public abstract AbstractParser parseInbound(int index, long startTime, long endTime);
}
