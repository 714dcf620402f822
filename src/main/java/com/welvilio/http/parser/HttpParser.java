/*
 * Parses HTTP/1.x traffic on a TCP connection, keeping one request (inbound) and one response
 * (outbound) in progress. Each chunk goes to the current message; when that message completes, it
 * is submitted and cleared. Bytes left over are dispatched again through the session's current
 * parser, which may have changed in between. A pair of fields per direction stops that re-dispatch
 * from looping on the same position. A 101 response whose Connection and Upgrade headers ask for
 * it swaps the session's parser for a WebSocketParser or an Http2Parser.
 */
package com.welvilio.http.parser;

import com.welvilio.agent.SdkConfig;
import com.welvilio.codec.AbstractParser;
import com.welvilio.header.HeaderUtil;
import com.welvilio.http.HttpRequest;
import com.welvilio.http.HttpResponse2;
import com.welvilio.logging.WebSocketLogger;
import com.welvilio.logging.AgentLogger;
import com.welvilio.tcp.StreamHandlerBase;
import com.welvilio.tcp.TcpConnection;

public final class HttpParser extends StreamHandlerBase {

    /**
     * Record the offset and array length of the first pending re-dispatch in each direction. A
     * value of 0 means nothing is recorded, and the finally blocks put them back to 0 once the
     * nested call returns.
     */
    private int reqFirstOffset = 0;
    private int reqFirstLength = 0;
    private int respFirstOffset = 0;
    private int respFirstLength = 0;

    @Override
    public final AbstractParser parseInbound(int depth, long startTime, long endTime) {
        return this.createRequestMessage2(depth, startTime, endTime);
    }

    @Override
    public final AbstractParser parseOutbound(int depth, long startTime, long endTime) {
        // A response is built from endTime alone and ignores startTime.
        return this.createResponseMessage(depth, endTime);
    }

    public HttpParser(TcpConnection connection) {
        super(connection);
    }

    @Override
    public final void parseReqData(int depth, long startTime, long endTime, byte[] data) {
        this.parseReqData(depth, startTime, endTime, data, 0);
    }

    @Override
    public final void parseReqData(int depth, long startTime, long endTime, byte[] data, int offset) {
        // A negative offset or one past the end is ignored without logging.
        if (offset >= 0 && offset < data.length) {

            // A request is created lazily on its first bytes; a request already in progress only
            // has its end time moved forward.
            if (this.inbound == null) {
                this.inbound = this.createRequestMessage2(depth, startTime, endTime);
            } else {
                this.inbound.setEndTime(endTime);
            }

            int parsed;
            // parse returns the position after the consumed bytes. A result equal to offset means
            // nothing was consumed and a negative one means failure; both reach the error log and
            // leave the message as it is.
            if ((parsed = this.inbound.parse(data, offset)) != offset && parsed >= 0) {
                if (parsed != offset) {
                    // The count grows by the number of bytes consumed; for offset 10 and parsed
                    // 50, that is 40.
                    this.inbound.addCount(parsed - offset);
                }

                // The first successful parse while the parser is active deactivates it; later
                // successful parses bump the message's offset counter by one instead.
                if (this.isActive()) {
                    this.deactivate(false);
                } else {
                    this.inbound.addOffset(1);
                }

                if (this.inbound.isEnd()) {
                    if (SdkConfig.getInstance().launchTrackingEnabled.get()) {
                        AgentLogger.getInstance().info("HttpRequest-ParseCompleted:" + ((HttpRequest) this.inbound).getUrl() + ", localport:" + this.getSession().getRemotePort());
                    }
                    this.submitInbound(this.inbound);
                    // Clearing the field makes the next bytes start a fresh request.
                    this.inbound = null;

                }

                int length = data.length;
                if (parsed < length) {
                    // The parse position moves past leading zero bytes; if that reaches the end of
                    // the data, only the info line is logged.
                    parsed = this.skipLeadingZeros(data, parsed);
                    if (parsed < length) {
                        try {
                            // the same offset and length seen again means no progress, so stop
                            if (this.reqFirstOffset == 0) {
                                this.reqFirstOffset = offset;
                                this.reqFirstLength = length;
                            } else if (this.reqFirstOffset == offset && this.reqFirstLength == length) {
                                WebSocketLogger.error("parse http request data error! stop parse loop!");
                                return;
                            }

                            // Dispatching through the session's parser lets leftover bytes reach a
                            // parser installed by an upgrade during this call. endTime is passed
                            // as the start time too.
                            this.getSession().getParser().parseReqData(depth, endTime, endTime, data, parsed);
                        } catch (Exception e) {
                            // Exceptions from the nested parse are printed and swallowed here,
                            // while the response path lets them propagate.
                            e.printStackTrace();
                        } finally {
                            this.reqFirstOffset = 0;
                            this.reqFirstLength = 0;
                        }
                    } else {
                        WebSocketLogger.info("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
                    }

                }
            } else {
                WebSocketLogger.error("http parser parseReqData error! no need handle!");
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
            if (this.outbound == null) {
                this.outbound = this.createResponseMessage(depth, endTime);
            } else {
                this.outbound.setEndTime(endTime);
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
                    if (SdkConfig.getInstance().launchTrackingEnabled.get()) {
                        AgentLogger.getInstance().info("HttpResponse-ParseCompleted:" + ((HttpResponse2) this.outbound).getStatusCode() + ", localport:" + this.getSession().getRemotePort());
                    }
                    // A finished response is routed through handleInterimResponse, which records
                    // it and may replace this parser.
                    this.handleInterimResponse(this.outbound);
                    this.outbound = null;

                }

                int length = data.length;
                if (parsed < length) {
                    // Same leftover handling as the request side, but the position is advanced by
                    // skipTrailingNoise.
                    parsed = skipTrailingNoise(data, parsed);
                    if (parsed < length) {
                        try {
                            // the same offset and length seen again means no progress, so stop
                            if (this.respFirstOffset == 0) {
                                this.respFirstOffset = offset;
                                this.respFirstLength = length;
                            } else if (this.respFirstOffset == offset && this.respFirstLength == length) {
                                WebSocketLogger.error("parse http response data error! stop parse loop.");
                                return;
                            }

                            // Unlike the request side, the original startTime is passed on.
                            this.getSession().getParser().parseRespData(depth, startTime, endTime, data, parsed);
                        } finally {
                            this.respFirstOffset = 0;
                            this.respFirstLength = 0;
                        }
                    } else {
                        WebSocketLogger.info("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
                    }

                }
            } else {
                WebSocketLogger.error("http parser parseRespData error! no need handle!");
            }
        }

    }

    /**
     * Records the pair on the first call and returns false; later calls return true only for the
     * same offset and length.
     */
    private boolean checkRespRepeat(int offset, int length) {
        if (this.respFirstOffset == 0) {
            this.respFirstOffset = offset;
            this.respFirstLength = length;
            return false;
        } else {
            return this.respFirstOffset == offset && this.respFirstLength == length;
        }
    }

    /**
     * Same rule as checkRespRepeat, applied to the request fields.
     */
    private boolean checkReqRepeat(int offset, int length) {
        if (this.reqFirstOffset == 0) {
            this.reqFirstOffset = offset;
            this.reqFirstLength = length;
            return false;
        } else {
            return this.reqFirstOffset == offset && this.reqFirstLength == length;
        }
    }

    private HttpRequest createRequestMessage2(int depth, long startTime, long endTime) {
        // An active parser starts the request with the session's parsed-segment count; an inactive
        // one starts from 0.
        return this.isActive() ? new HttpRequest(this.getSession(), startTime, endTime, this.getSession().getParsedSegments(), 0, depth) : new HttpRequest(this.getSession(), startTime, endTime, 0, depth);
    }

    private HttpResponse2 createResponseMessage(int depth, long time) {
        return new HttpResponse2(this.getSession(), time, time, 0, depth);
    }

    @Override
    public final void handleInterimResponse(AbstractParser message) {
        HttpResponse2 response = (HttpResponse2) message;
        int statusCode;
        // A status of 100 is dropped entirely and never added to the connection's results.
        if ((statusCode = response.getStatusCode()) != 100) {
            TcpConnection connection = this.getSession();
            if (statusCode == 101) {
                // The 101 response is recorded before any parser swap, so it stays with the HTTP
                // traffic.
                connection.addOutboundResult(response);
                WebSocketParser webSocketParser = null;
                Http2Parser http2Parser = null;
                String headers = response.getDescription();
                connection = this.getSession();
                String upgrade;
                // WebSocket is tested first and wins, so the h2 test runs only when it fails. The
                // Connection header must equal Upgrade, ignoring case, and the lower-cased Upgrade
                // value must contain "websocket".
                if (headers != null && headers != null
                        && HeaderUtil.getHeader("Connection", headers).equalsIgnoreCase("Upgrade")
                        && (upgrade = HeaderUtil.getHeader("Upgrade", headers).toLowerCase()) != null
                        && upgrade.contains("websocket")) {
                    WebSocketLogger.info("upgrade WebSocketParser!!!!!");
                    webSocketParser = new WebSocketParser(this.getSession());
                }

                if (webSocketParser == null) {
                    if (headers != null && headers != null && HeaderUtil.getHeader("Connection", headers).equalsIgnoreCase("Upgrade")
                            && (upgrade = HeaderUtil.getHeader("Upgrade", headers).toLowerCase()) != null && upgrade.contains("h2")) {
                        WebSocketLogger.info("upgrade Http2Parser!!!!!");
                        // For example, an Upgrade value of H2C becomes the protocol h2c on the new
                        // parser.
                        http2Parser = new Http2Parser(this.getSession(), upgrade);
                    }

                    if (http2Parser != null) {
                        // If neither upgrade matches, the parser stays in place after a 101.
                        connection.setParser(http2Parser);
                    }
                } else {
                    connection.setParser(webSocketParser);
                }
            } else {
                // Any status other than 100 and 101 is simply recorded.
                connection.addOutboundResult(response);
            }

        }
    }

    /**
     * Applies the same header tests as the 101 branch to a header string and installs the chosen
     * parser; WebSocket is again checked first.
     */
    private void handleUpgrade(String headers) {
        TcpConnection connection = this.getSession();
        WebSocketParser webSocketParser = null;
        Http2Parser http2Parser = null;
        String upgrade;
        if (headers != null && headers != null && HeaderUtil.getHeader("Connection", headers).equalsIgnoreCase("Upgrade") && (upgrade = HeaderUtil.getHeader("Upgrade", headers).toLowerCase()) != null && upgrade.contains("websocket")) {
            WebSocketLogger.info("upgrade WebSocketParser!!!!!");
            webSocketParser = new WebSocketParser(this.getSession());
        }

        if (webSocketParser != null) {
            connection.setParser(webSocketParser);
        } else {
            if (headers != null && headers != null && HeaderUtil.getHeader("Connection", headers).equalsIgnoreCase("Upgrade") && (upgrade = HeaderUtil.getHeader("Upgrade", headers).toLowerCase()) != null && upgrade.contains("h2")) {
                WebSocketLogger.info("upgrade Http2Parser!!!!!");
                http2Parser = new Http2Parser(this.getSession(), upgrade);
            }

            if (http2Parser != null) {
                connection.setParser(http2Parser);
            }

        }
    }

    /**
     * Returns null when headers is null, when Connection is not Upgrade, or when the Upgrade value
     * lacks "h2"; nothing is installed on the session.
     */
    private Http2Parser createHttp2Parser(String headers) {
        if (headers == null) {
            return null;
        } else {
            Http2Parser http2Parser = null;
            if (headers != null && HeaderUtil.getHeader("Connection", headers).equalsIgnoreCase("Upgrade")) {
                String upgrade;
                if ((upgrade = HeaderUtil.getHeader("Upgrade", headers).toLowerCase()) != null && upgrade.contains("h2")) {
                    WebSocketLogger.info("upgrade Http2Parser!!!!!");
                    http2Parser = new Http2Parser(this.getSession(), upgrade);
                }

                return http2Parser;
            } else {
                return null;
            }
        }
    }

    /**
     * Mirrors createHttp2Parser but looks for "websocket", returning a parser without installing
     * it.
     */
    private WebSocketParser createWebSocketParser(String headers) {
        if (headers == null) {
            return null;
        } else {
            if (headers != null && HeaderUtil.getHeader("Connection", headers).equalsIgnoreCase("Upgrade")) {
                String upgrade;
                if ((upgrade = HeaderUtil.getHeader("Upgrade", headers).toLowerCase()) != null && upgrade.contains("websocket")) {
                    WebSocketLogger.info("upgrade WebSocketParser!!!!!");
                    return new WebSocketParser(this.getSession());
                }
            }

            return null;
        }
    }
}
