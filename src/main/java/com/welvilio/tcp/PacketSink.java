/*
 * The callbacks through which TCP events reach a connection. Handshake, push and request callbacks
 * carry a timestamp and an int. Segment callbacks carry a sequence, a length and a timestamp.
 * Payload callbacks carry a first-seen and last-seen time window together with the bytes.
 */
package com.welvilio.tcp;

public interface PacketSink {
    void onFinSegment(int sequence, int length, long timestamp);

    void onInboundData(int sequence, int length, byte[] payload, long timestamp);

    void onInboundPayload(int sequence, long firstSeen, long lastSeen, byte[] payload);

    void onAck(long timestamp, int sequence);

    void onResponseEnd(long firstSeen, long lastSeen, int sequence);

    void onResetSegment(int sequence, int length, long timestamp);

    void onOutboundPayload(int sequence, long firstSeen, long lastSeen, byte[] payload);

    void onSyn(long timestamp, int sequence);

    void onResponseStart(long firstSeen, long lastSeen, int sequence);

    void onFin(long timestamp, int sequence);

    void onPush(long timestamp, int sequence);

    void onRequestStart(long timestamp, int sequence);
}
