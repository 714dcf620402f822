/*
 * Parses a strictly alternating request/response protocol over TCP, where each message is a
 * ControlFrame of type 5. Data in one direction first closes any message still pending in the
 * other, setting its state to -1 and handing it on. After that, parsing, completion and leftover
 * re-dispatch follow the same pattern as HttpParser. The repeat guard is cleared only by the call
 * that first recorded it.
 */
package com.welvilio.http.parser;

import com.welvilio.codec.AbstractParser;
import com.welvilio.frame.ControlFrame;
import com.welvilio.logging.WebSocketLogger;
import com.welvilio.tcp.StreamHandlerBase;
import com.welvilio.tcp.TcpConnection;

public final class PrivateParser extends StreamHandlerBase {
    /**
     * A zero offset means no re-dispatch is pending; values are kept through nested calls and
     * reset only by the outermost one.
     */
    private int reqFirstOffset = 0;
    private int reqFirstLength = 0;
    private int respFirstOffset = 0;
    private int respFirstLength = 0;

    public PrivateParser(TcpConnection connection) {
        super(connection);
    }

    @Override
    public final void parseReqData(int depth, long startTime, long endTime, byte[] data) {
        this.parseReqData(depth, startTime, endTime, data, 0);
    }

    @Override
    public final void parseReqData(int depth, long startTime, long endTime, byte[] data, int offset) {
        if (offset >= 0 && offset < data.length) {
            // a pending response is closed as soon as request data arrives
            if (this.outbound != null) {
                // The unfinished response gets state -1 and goes through handleInterimResponse
                // like a completed one.
                this.outbound.setState((byte) -1);
                this.handleInterimResponse(this.outbound);
                this.outbound = null;
            }

            if (this.inbound == null) {
                // Only created when missing; unlike HttpParser, the end time of an existing
                // request is not updated.
                this.inbound = this.createPrivateMessage(startTime, endTime, depth);
            }

            int parsed;
            // A result equal to offset or negative counts as a failure and goes to the error log.
            if ((parsed = this.inbound.parse(data)) != offset && parsed >= 0) {
                if (parsed != offset) {
                    this.inbound.addCount(parsed - offset);
                }

                if (this.isActive()) {
                    // The first successful parse while active deactivates the parser; later ones
                    // bump the offset counter by one.
                    this.deactivate(false);
                } else {
                    this.inbound.addOffset(1);
                }

                if (this.inbound.isEnd()) {
                    this.submitInbound(this.inbound);
                    this.inbound = null;
                }

                int length = data.length;
                if (parsed < length) {
                    // Leading zero bytes are skipped; if only zeros remain, nothing is dispatched
                    // again.
                    parsed = this.skipLeadingZeros(data, parsed);
                    if (parsed < length) {
                        // firstOffset keeps the value from before this call. The call that found 0
                        // is the outermost one, and only that call clears the record after the
                        // nested parse. With chunk length 80, parsed from 0 and then 30, the
                        // record (30, 80) is set in the nested call and cleared when it returns.
                        int firstOffset = this.reqFirstOffset;
                        if (this.reqFirstOffset == 0) {
                            this.reqFirstOffset = offset;
                            this.reqFirstLength = length;
                        } else if (firstOffset == offset && this.reqFirstLength == length) {
                            WebSocketLogger.error("parse private request data error! stop parse loop!");
                            return;
                        }

                        // The nested parse is not wrapped in try or finally, so an exception
                        // leaves the recorded pair in place.
                        this.getSession().getParser().parseReqData(depth, endTime, endTime, data, parsed);
                        if (firstOffset == 0) {
                            this.reqFirstOffset = 0;
                            this.reqFirstLength = 0;
                        }
                    } else {
                        WebSocketLogger.info("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
                    }

                }
            } else {
                WebSocketLogger.error("private parser parseReqData error! no need handle!");
            }
        }

    }

    @Override
    public final void parseRespData(int depth, long startTime, long endTime, byte[] data) {
        this.parseRespData(depth, startTime, endTime, data, 0);
    }

    @Override
    public final void parseRespData(int depth, long startTime, long endTime, byte[] data, int offset) {
        if (offset >= 0 && offset < data.length) {
            // a pending request is closed as soon as response data arrives
            if (this.inbound != null) {
                // The pending request is closed with state -1 and submitted before response bytes
                // are parsed.
                this.inbound.setState((byte) -1);
                this.submitInbound(this.inbound);
                this.inbound = null;
            }

            if (this.outbound == null) {
                // A response starts and ends at endTime.
                this.outbound = this.createPrivateMessage(endTime, endTime, depth);
            }

            int parsed;
            if ((parsed = this.outbound.parse(data, offset)) != offset && parsed >= 0) {
                if (parsed != offset) {
                    this.outbound.addCount(parsed - offset);
                }

                if (this.isActive()) {
                    this.deactivate(false);
                } else {
                    this.outbound.addOffset(1);
                }

                if (this.outbound.isEnd()) {
                    // A finished response goes to handleInterimResponse and the field is cleared
                    // for the next response.
                    this.handleInterimResponse(this.outbound);
                    this.outbound = null;
                }

                int length = data.length;
                if (parsed < length) {
                    parsed = skipTrailingNoise(data, parsed);
                    if (parsed < length) {
                        int firstOffset;
                        // Same outermost-call rule as the request side, with the pre-call value
                        // captured in the assignment.
                        if ((firstOffset = this.respFirstOffset) == 0) {
                            this.respFirstOffset = offset;
                            this.respFirstLength = length;
                        } else if (firstOffset == offset && this.respFirstLength == length) {
                            WebSocketLogger.error("parse private response data error! stop parse loop!");
                            return;
                        }

                        this.getSession().getParser().parseRespData(depth, startTime, endTime, data, parsed);
                        if (firstOffset == 0) {
                            this.respFirstOffset = 0;
                            this.respFirstLength = 0;
                        }
                    } else {
                        WebSocketLogger.info("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
                    }

                }
            } else {
                // Unlike the request side, this failure is logged at info level.
                WebSocketLogger.info("private parser parseRespData error! no need handle!");
            }
        }

    }

    private boolean checkRespRepeat(int offset, int length) {
        if (this.respFirstOffset == 0) {
            this.respFirstOffset = offset;
            this.respFirstLength = length;
            return false;
        } else {
            return this.respFirstOffset == offset && this.respFirstLength == length;
        }
    }

    private boolean checkReqRepeat(int offset, int length) {
        if (this.reqFirstOffset == 0) {
            this.reqFirstOffset = offset;
            this.reqFirstLength = length;
            return false;
        } else {
            return this.reqFirstOffset == offset && this.reqFirstLength == length;
        }
    }

    private ControlFrame createPrivateMessage(long startTime, long endTime, int depth) {
        // An active parser uses the session's parsed-segment count; otherwise the frame starts
        // with 1, not 0 as in HttpParser.
        int segments = this.isActive() ? this.getSession().getParsedSegments() : 1;
        return new ControlFrame(startTime, endTime, segments, depth, (byte) 5);
    }

    @Override
    public final AbstractParser parseInbound(int depth, long startTime, long endTime) {
        return this.createPrivateMessage(startTime, endTime, depth);
    }

    @Override
    public final AbstractParser parseOutbound(int depth, long startTime, long endTime) {
        return this.createPrivateMessage(endTime, endTime, depth);
    }
}
