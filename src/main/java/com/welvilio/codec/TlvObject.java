/*
 * Abstract base for framed messages; it only forwards its time span, offset, limit and mode to
 * AbstractParser.
 */
package com.welvilio.codec;

/**
 * A message made of typed frames (WebSocket messages, private-protocol messages).
 */
public abstract class TlvObject extends AbstractParser {

    public TlvObject(long startTime, long endTime, int offset, int limit, byte mode) {
        super(startTime, endTime, offset, limit, mode);
    }
}
