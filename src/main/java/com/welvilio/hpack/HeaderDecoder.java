/*
 * One instance serves one direction. The Twitter hpack Decoder it owns keeps the dynamic table, so
 * blocks must be passed in the order they arrived on the wire. Each block yields a list of okhttp
 * Header objects.
 */
package com.welvilio.hpack;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.HeaderListener;
import com.welvilio.streams.SessionState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.internal.http2.Header;
import okio.ByteString;

/**
 * Decodes the HPACK header blocks of one direction of an HTTP/2 connection; the dynamic table
 * carries over from block to block.
 */
public final class HeaderDecoder {

    private static final int MAX_HEADER_SIZE = 16384;

    private final SessionState settings;
    private final Decoder decoder;

    public HeaderDecoder(SessionState settings) {
        this.settings = settings;
        // The dynamic table size comes from the session's headerTableSize; MAX_HEADER_SIZE caps
        // the size of one decoded header list.
        this.decoder = new Decoder(MAX_HEADER_SIZE, settings.headerTableSize);
    }

    public final SessionState getSettings() {
        return settings;
    }

    public final List<Header> decode(byte[] headerBlock) throws IOException {
        final List<Header> headers = new ArrayList<Header>();
        decoder.decode(new ByteArrayInputStream(headerBlock), new HeaderListener() {
            @Override
            public void addHeader(byte[] name, byte[] value, boolean sensitive) {
                // The sensitive flag is not kept.
                headers.add(new Header(ByteString.of(name), ByteString.of(value)));
            }
        });
        // Ends the block so the next decode starts fresh while the dynamic table carries over.
        decoder.endHeaderBlock();
        return headers;
    }
}
