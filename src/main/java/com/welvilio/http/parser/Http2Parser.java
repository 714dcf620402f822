/*
 * Strips the connection preface that opens each direction of the connection, then hands the
 * remaining bytes to the inherited frame parsing. It turns buffered frame data into Http2Stream
 * messages. Requests and responses each get their own HeaderDecoder, but both decoders share one
 * SessionState, so header state built on one side is visible to the other. When a buffer is empty,
 * it is attached to an existing message whose height matches the buffer's mark, or to a new
 * message appended to that direction's list.
 */
package com.welvilio.http.parser;

import com.welvilio.codec.AbstractParser;
import com.welvilio.codec.ByteStream;
import com.welvilio.codec.Frame;
import com.welvilio.common.util.FrameParser;
import com.welvilio.http2.Http2Stream;
import com.welvilio.hpack.HeaderDecoder;
import com.welvilio.http2.Http2Util;
import com.welvilio.streams.SessionState;
import com.welvilio.tcp.TcpConnection;
import com.welvilio.tcp.TcpStreamParser;

import java.util.Iterator;
import java.util.List;

public final class Http2Parser extends TcpStreamParser {
    private String protocol;
    /**
     * Created once per connection and handed to both decoders, so every request and response
     * stream decodes headers against the same state.
     */
    private SessionState sessionState;
    /**
     * Decoder for the request (inbound) direction; createMessage picks it when isRequest is true,
     * and responseStreams otherwise.
     */
    private HeaderDecoder requestStreams;
    private HeaderDecoder responseStreams;
    /**
     * Set once the preface of that direction has been fully skipped; after that, preface detection
     * is never run again for that direction.
     */
    private boolean requestPrefixDone;
    private boolean responsePrefixDone;
    /**
     * Counts the preface bytes already skipped, so a preface split over several chunks is skipped
     * piece by piece rather than from the start each time.
     */
    private int requestPrefixConsumed;
    private int responsePrefixConsumed;

    public Http2Parser(TcpConnection connection) {
        super(connection);
        this.protocol = null;
        this.sessionState = new SessionState();
        this.requestStreams = new HeaderDecoder(this.sessionState);
        this.responseStreams = new HeaderDecoder(this.sessionState);
        this.requestPrefixDone = false;
        this.responsePrefixDone = false;
        this.requestPrefixConsumed = 0;
        this.responsePrefixConsumed = 0;
    }

    /**
     * The protocol string comes from the caller; HttpParser passes the lower-cased Upgrade header
     * value here.
     */
    public Http2Parser(TcpConnection connection, String protocol) {
        this(connection);
        this.protocol = protocol;
    }

    private void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    private String getProtocol() {
        return this.protocol;
    }

    @Override
    public final void parseReqData(int depth, long startTime, long endTime, byte[] data) {
        this.parseReqData(depth, startTime, endTime, data, 0);
    }

    @Override
    public final void parseReqData(int depth, long startTime, long endTime, byte[] data, int offset) {
        // An offset at or past the end of the array means there is nothing to parse, so the call
        // does nothing.
        if (offset < data.length) {
            int skip = 0;
            // skip the connection preface before the frames are parsed
            if (!this.requestPrefixDone) {
                boolean hasPreface;
                if ((hasPreface = Http2Util.containsPrefaceFrom(data, offset))) {
                    // The longer preface form is 24 bytes, and skip is the part not yet consumed:
                    // with 0 consumed, skip is 24; with 10 consumed, skip is 14.
                    skip = 24 - this.requestPrefixConsumed;
                } else if (Http2Util.containsConnectionPrefaceFrom(data, offset)) {
                    byte[] prefaceBytes = Http2Util.PREFACE_BYTES;
                    // The shorter form is 18 bytes; prefaceBytes is read here but not used
                    // further.
                    skip = 18 - this.requestPrefixConsumed;
                    hasPreface = true;
                }

                if (hasPreface && skip > 0) {
                    // When the whole array is no longer than skip, all of it is counted as preface
                    // and nothing is parsed. For example, with 10 bytes and skip 24, consumed
                    // becomes 10 and the next chunk needs skip 14. The preface is marked done only
                    // when the length equals skip exactly.
                    if (data.length <= skip) {
                        this.requestPrefixConsumed += data.length;
                        if (data.length == skip) {
                            this.requestPrefixDone = true;
                        }

                        return;
                    }

                    // The whole preface fits in this chunk, so frame parsing starts right after
                    // it.
                    this.requestPrefixConsumed += skip;
                    this.requestPrefixDone = true;
                }
            }

            // When no preface was found, skip stays 0 and parsing starts at the given offset.
            super.parseReqData(depth, startTime, endTime, data, offset + skip);
        }
    }

    @Override
    public final void parseRespData(int depth, long startTime, long endTime, byte[] data) {
        this.parseRespData(depth, startTime, endTime, data, 0);
    }

    @Override
    public final void parseRespData(int depth, long startTime, long endTime, byte[] data, int offset) {
        if (offset < data.length) {
            int skip = 0;
            // skip the connection preface before the frames are parsed
            if (!this.responsePrefixDone) {
                boolean hasPreface;
                if ((hasPreface = Http2Util.containsPrefaceFrom(data, offset))) {
                    skip = 24 - this.responsePrefixConsumed;
                } else if (Http2Util.containsConnectionPrefaceFrom(data, offset)) {
                    byte[] prefaceBytes = Http2Util.PREFACE_BYTES;
                    skip = 18 - this.responsePrefixConsumed;
                    hasPreface = true;
                }

                if (hasPreface && skip > 0) {
                    if (data.length <= skip) {
                        this.responsePrefixConsumed += data.length;
                        if (data.length == skip) {
                            this.responsePrefixDone = true;
                        }

                        return;
                    }

                    this.responsePrefixConsumed += skip;
                    this.responsePrefixDone = true;
                }
            }

            super.parseRespData(depth, startTime, endTime, data, offset + skip);
        }
    }

    @Override
    public final AbstractParser parseInbound(int depth, long startTime, long endTime) {
        return this.createMessage(true, depth, startTime, endTime);
    }

    @Override
    public final AbstractParser parseOutbound(int depth, long startTime, long endTime) {
        // The start time passed on is endTime, so an outbound message starts and ends at the same
        // instant.
        return this.createMessage(false, depth, endTime, endTime);
    }

    private Http2Stream createMessage(boolean isRequest, int depth, long startTime, long endTime) {
        return this.createMessage(isRequest, depth, startTime, endTime, 0);
    }

    private Http2Stream createMessage(boolean isRequest, int depth, long startTime, long endTime, int mark) {
        // Selecting the decoder by direction keeps the request and response header streams
        // separate.
        HeaderDecoder streams = isRequest ? this.requestStreams : this.responseStreams;
        return new Http2Stream(isRequest, streams, startTime, endTime, depth, mark);
    }

    @Override
    public final ByteStream createBuffer(long startTime, long endTime, int depth) {
        // An active parser seeds the buffer with the session's parsed-segment count; an inactive
        // one starts from 0.
        return this.isActive() ? new FrameParser(startTime, endTime, this.getSession().getParsedSegments(), depth) : new FrameParser(startTime, endTime, 0, depth);
    }

    @Override
    public final Frame createMessage(boolean isRequest, ByteStream stream) {
        // A null buffer gives null; otherwise the new message takes its depth, times and mark from
        // the buffer.
        return stream == null ? null : this.createMessage(isRequest, stream.getDepth(), stream.getStartTime(), stream.getEndTimeValue(), stream.getMark());
    }

    @Override
    public final Frame createOutboundMessage(boolean isRequest, ByteStream stream) {
        // Only an empty buffer gets a message; any other buffer, or null, gives null.
        if (stream != null && stream.isEmpty()) {
            List<Frame> messages;
            if (isRequest) {
                messages = this.getInboundMessages();
            } else {
                messages = this.getOutboundMessages();
            }

            // An existing message is reused when one matches. Otherwise a new one is added to the
            // list, and either way the buffer is attached to it.
            Frame message = this.attachMessage(stream, messages);
            if (message == null) {
                message = this.createMessage(isRequest, stream);
                messages.add(message);
            }

            message.attach(stream);
            return message;
        } else {
            return null;
        }
    }

    @Override
    public final Frame attachMessage(ByteStream stream, List<Frame> messages) {
        if (stream != null && messages != null) {
            Iterator<Frame> iterator = messages.iterator();

            Frame message;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                message = iterator.next();
            } while (stream.getMark() <= 0 && message.isValid() || stream.getMark() != message.getHeight());

            return message;
        } else {
            return null;
        }
    }
}
