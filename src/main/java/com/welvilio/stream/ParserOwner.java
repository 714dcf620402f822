/*
 * Lets a connection create a StreamParser from a FrameBuffer and a force flag, then install it and
 * read it back.
 */
package com.welvilio.stream;

import com.welvilio.buffer.FrameBuffer;

/**
 * A connection that picks the parser for its bytes.
 */
public interface ParserOwner {

    StreamParser createParser(FrameBuffer buffer, boolean force);

    void setParser(StreamParser parser);

    StreamParser getParser();
}
