/*
 * Contract of a per-connection parser: the parse methods take chunks of each direction with a
 * sequence number and start and end times, the submit methods hand finished messages on, and the
 * get methods return the parser's inbound and outbound AbstractParser.
 */
package com.welvilio.stream;

import com.welvilio.codec.AbstractParser;

/**
 * Parses the two byte streams of one connection. Request data is what the app sends, response
 * data what it receives; finished messages are submitted to the connection.
 */
public interface StreamParser {

    void parseReqData(int seq, long startTime, long endTime, byte[] data);

    /**
     * The overloads with offset also take an index into data.
     */
    void parseReqData(int seq, long startTime, long endTime, byte[] data, int offset);

    void parseRespData(int seq, long startTime, long endTime, byte[] data);

    void parseRespData(int seq, long startTime, long endTime, byte[] data, int offset);

    void submitInbound(AbstractParser request);

    void submitOutbound(AbstractParser response);

    void handleInterimResponse(AbstractParser response);

    AbstractParser getInbound();

    AbstractParser getOutbound();

    AbstractParser parseInbound(int seq, long startTime, long endTime);

    AbstractParser parseOutbound(int seq, long startTime, long endTime);
}
