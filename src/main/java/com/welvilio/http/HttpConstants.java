/*
 * Shared constant tables with no behavior.
 */
package com.welvilio.http;

/**
 * Bytes and words of HTTP/1 messages.
 */
public final class HttpConstants {

    /**
     * CRLF, the HTTP/1 line terminator.
     */
    public static final byte[] LINE_END = {'\r', '\n'};

    /**
     * Request methods; index 2 is HEAD, whose response has no body.
     */
    public static final String[] METHODS = {"GET", "POST", "HEAD", "PUT", "DELETE", "OPTIONS", "TRACE", "CONNECT", "PATCH"};

    /**
     * Line-end bytes skipped after a message, and the first bytes ("HTTP/") a following response
     * starts with.
     */
    public static final byte[] leadingMarks = {'\r', '\n'};
    public static final byte[] trailingMarks = {'H', 'h'};

    private HttpConstants() {
    }
}
