/*
 * Feeds recorded socket events to NetDataCollector the way the native hook does, and checks how
 * the agent splits each connection into parsed requests and responses. The cases cover HTTP/1 with
 * content-length, chunked, pipelined and split headers, HTTP/2 with HPACK, and WebSocket frames
 * after an upgrade. Each test object takes its own local port, and every event advances a shared
 * microsecond clock, so a test's events form one ordered connection. connection() then polls
 * NetDataHandler's shared records for that port until the expected counts appear. The frame
 * helpers build HTTP/2 wire bytes by hand.
 */
package com.welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.twitter.hpack.Encoder;
import com.welvilio.codec.AbstractParser;
import com.welvilio.http.HttpRequest;
import com.welvilio.http.HttpResponse2;
import com.welvilio.http2.Http2Stream;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.netcollect.NetDataCollector;
import com.welvilio.netcollect.NetDataHandler;
import com.welvilio.stream.TrafficRecord;
import com.welvilio.tcp.TcpConnection;
import com.welvilio.websocket.CloseFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Gateway;

/** Recorded socket events, fed to the agent as the native hook does, parsed per connection. */
@RunWith(RobolectricTestRunner.class)
public class NetParsersTest {

    private static final int CONNECT = 2;
    private static final int SEND = 5;
    private static final int RECV = 7;

    /**
     * JUnit creates a new instance for each test, so each test takes the next port and its events
     * land on a connection of its own.
     */
    private static int nextPort = 41000;
    /**
     * Shared clock in microseconds, moved 1 ms per event so events stay ordered across all tests.
     */
    private static long clockUs = 5000000L;

    private final int port = nextPort++;

    private void event(int type, byte[] content) {
        // Example: the first event makes clockUs 5,001,000, giving sec 5 and usec 1000, and the
        // event ends 500 µs later. usec is always a multiple of 1000, so usec + 500 stays below
        // one second.
        clockUs += 1000;
        int sec = (int) (clockUs / 1000000);
        int usec = (int) (clockUs % 1000000);
        // The test's port goes into the event both as a header value and as the local endpoint;
        // handleSocketEvent must accept every event.
        assertTrue(NetDataCollector.handleSocketEvent(new SocketEventData(sec, usec, sec, usec + 500, 1, 2, port, 0, type,
                "192.0.2.10", 80, "10.0.2.15", port, content)));
    }

    private void event(int type, String text) {
        // ISO-8859-1 maps each char to one byte, so text lengths equal byte counts, which the
        // count assertions rely on.
        event(type, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The connection of this test once it has the given numbers of requests and responses. */
    private TcpConnection connection(final int requests, final int responses) throws Exception {
        // One-element array so the anonymous callable can hand back what it found.
        final TcpConnection[] found = new TcpConnection[1];
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The last record matching this port wins. The wait ends only at exactly the
                // requested counts, so extra parsed messages also end in a timeout.
                for (TrafficRecord record : NetDataHandler.getInstance().getRecords()) {
                    if (record instanceof TcpConnection && ((TcpConnection) record).getLocalPort() == port) {
                        found[0] = (TcpConnection) record;
                    }
                }
                return found[0] != null && found[0].getRequests().size() == requests && found[0].getResponses().size() == responses;
            }
        });
        return found[0];
    }

    /**
     * Copies the parser queue into a list so tests can index by position.
     */
    private static List<AbstractParser> list(Iterable<AbstractParser> queue) {
        List<AbstractParser> list = new ArrayList<AbstractParser>();
        for (AbstractParser parser : queue) {
            list.add(parser);
        }
        return list;
    }

    @Test
    public void http1WithContentLengthAndChunkedBodies() throws Exception {
        event(CONNECT, (byte[]) null);
        event(SEND, "GET /orders?id=1 HTTP/1.1\r\nHost: api.example.test\r\n\r\n");
        event(RECV, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello");
        event(SEND, "POST /sign HTTP/1.1\r\nHost: api.example.test\r\nContent-Length: 3\r\n\r\nabc");
        // The chunked body is cut mid-chunk: this segment holds only "hel" of the 5-byte chunk,
        // and the rest plus the zero-size last chunk come in the next receive.
        event(RECV, "HTTP/1.1 404 Not Found\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhel");
        event(RECV, "lo\r\n0\r\n\r\n");

        TcpConnection connection = connection(2, 2);
        List<AbstractParser> requests = list(connection.getRequests());
        List<AbstractParser> responses = list(connection.getResponses());
        assertEquals("GET /orders?id=1", ((HttpRequest) requests.get(0)).getMethod() + " " + ((HttpRequest) requests.get(0)).getUrl());
        assertEquals("POST /sign", ((HttpRequest) requests.get(1)).getMethod() + " " + ((HttpRequest) requests.get(1)).getUrl());
        // The connection's process info must hold the Host header of its requests.
        assertEquals("api.example.test", connection.getProcessInfo());
        assertEquals(200, responses.get(0).getStatusCode());
        // The count covers the whole response: start line and headers as well as the 5 body bytes.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".length(), responses.get(0).getCount());
        HttpResponse2 chunked = (HttpResponse2) responses.get(1);
        assertEquals(404, chunked.getStatusCode());
        // The response is complete once the zero-size chunk has arrived.
        assertTrue(chunked.isEnd());
        assertEquals("HTTP/1.1 404 Not Found", chunked.getSummary());
    }

    @Test
    public void http1PipelinedMessagesInOneSegmentAreAllRecorded() throws Exception {
        String get = "GET /a HTTP/1.1\r\nHost: api.example.test\r\n\r\n";
        String ok = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok";
        event(CONNECT, (byte[]) null);
        // the app pipelines three requests in one segment, twice, and the server answers each three in one segment
        for (int round = 0; round < 2; round++) {
            // Each send holds three full requests back to back, six in all over both rounds.
            event(SEND, get + get + get);
            event(RECV, ok + ok + ok);
        }

        TcpConnection connection = connection(6, 6);
        // Index 5 is the last request and response, so all six were split out of the two segments.
        assertEquals("/a", ((HttpRequest) list(connection.getRequests()).get(5)).getUrl());
        assertEquals(200, list(connection.getResponses()).get(5).getStatusCode());
    }

    @Test
    public void http1HeaderSplitAcrossSegmentsKeepsItsStartLine() throws Exception {
        event(CONNECT, (byte[]) null);
        event(SEND, "GET /first HTTP/1.1\r\nHost: api.example.test\r\n\r\n");
        event(RECV, "HTTP/1.1 204 No Content\r\n\r\n");
        // The Host value is cut mid-word and the body comes in a third segment. The request must
        // keep "POST /upload" from its first segment and end after the 3-byte body.
        event(SEND, "POST /upload HTTP/1.1\r\nHost: api.exa");
        event(SEND, "mple.test\r\nContent-Length: 3\r\n\r\n");
        event(SEND, "abc");
        event(RECV, "HTTP/1.1 201 Created\r\nContent-Length: 0\r\n\r\n");

        TcpConnection connection = connection(2, 2);
        HttpRequest upload = (HttpRequest) list(connection.getRequests()).get(1);
        assertEquals("POST /upload", upload.getMethod() + " " + upload.getUrl());
        assertTrue(upload.isEnd());
    }

    /**
     * Builds an HTTP/2 frame: a 9-byte header (24-bit payload length, type, flags and 32-bit
     * stream id) followed by the payload. ByteArrayOutputStream.write(int) keeps only the low 8
     * bits, so each shift selects one byte; for example, length 5 writes 0, 0, 5.
     */
    private static byte[] frame(int type, int flags, int stream, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(payload.length >> 16);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(type);
        out.write(flags);
        out.write(stream >> 24);
        out.write(stream >> 16);
        out.write(stream >> 8);
        out.write(stream);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /**
     * HPACK-encodes name/value pairs given as alternating arguments. The encoder is stateful, so
     * its dynamic table carries over to the next call, and an odd number of fields throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] headers(Encoder encoder, String... fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            encoder.encodeHeader(out, fields[i].getBytes(), fields[i + 1].getBytes(), false);
        }
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void http2HeadersAreDecodedWithHpack() throws Exception {
        // One encoder per direction, matching the separate header tables each side of an HTTP/2
        // connection keeps.
        Encoder client = new Encoder(4096);
        Encoder server = new Encoder(4096);
        event(CONNECT, (byte[]) null);
        // Client preface, then an empty SETTINGS frame (type 4), then HEADERS (type 1) on stream 1
        // with flags 0x5, which are END_STREAM and END_HEADERS.
        event(SEND, join("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(), frame(4, 0, 0, new byte[0]),
                frame(1, 0x5, 1, headers(client, ":method", "GET", ":scheme", "https", ":authority", "example.test", ":path", "/h2"))));
        // The server sends SETTINGS, then HEADERS with END_HEADERS only (0x4), then a DATA frame
        // (type 0) with END_STREAM (0x1) carrying the body.
        event(RECV, join(frame(4, 0, 0, new byte[0]), frame(1, 0x4, 1, headers(server, ":status", "200", "content-type", "text/plain")),
                frame(0, 0x1, 1, "ok".getBytes())));
        // a second request on the same connection decodes against the updated dynamic tables
        event(SEND, frame(1, 0x5, 3, headers(client, ":method", "GET", ":scheme", "https", ":authority", "example.test", ":path", "/h2")));
        // Stream 3 is the next client-opened id, and the 503 answer closes it within its HEADERS
        // frame.
        event(RECV, frame(1, 0x5, 3, headers(server, ":status", "503", "content-type", "text/plain")));

        TcpConnection connection = connection(2, 2);
        assertTrue(connection.isHttp2());
        List<AbstractParser> requests = list(connection.getRequests());
        List<AbstractParser> responses = list(connection.getResponses());
        // For both streams, getKey holds the method and getValue the URL rebuilt from scheme,
        // authority and path.
        for (AbstractParser request : requests) {
            assertEquals("GET", ((Http2Stream) request).getKey());
            assertEquals("https://example.test/h2", ((Http2Stream) request).getValue());
        }
        // getWidth carries each response's status code.
        assertEquals(200, ((Http2Stream) responses.get(0)).getWidth());
        assertEquals(503, ((Http2Stream) responses.get(1)).getWidth());
        assertTrue(((Http2Stream) responses.get(1)).getDescription().contains("content-type: text/plain"));
    }

    @Test
    public void webSocketFramesFollowTheUpgrade() throws Exception {
        event(CONNECT, (byte[]) null);
        event(SEND, "GET /push HTTP/1.1\r\nHost: ws.example.test\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n");
        event(RECV, "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n");
        // a masked text frame "hi" from the app, then the server's close frame with code 1001
        event(SEND, new byte[] {(byte) 0x81, (byte) 0x82, 1, 2, 3, 4, 'h' ^ 1, 'i' ^ 2});
        // 0x88 is a final close frame with a 2-byte payload, and 0x03 0xE9 is the big-endian close
        // code 1001.
        event(RECV, new byte[] {(byte) 0x88, 0x02, 0x03, (byte) 0xE9});

        TcpConnection connection = connection(2, 2);
        assertTrue(connection.isWebSocket());
        List<AbstractParser> requests = list(connection.getRequests());
        List<AbstractParser> responses = list(connection.getResponses());
        // The upgrade exchange is the first request and response, so the frames follow at index 1.
        assertEquals(101, responses.get(0).getStatusCode());
        // The masked frame counts 8 bytes: 2 header bytes, the 4-byte mask key and 2 payload
        // bytes. Data frames are CloseFrame instances too.
        assertEquals(8, ((CloseFrame) requests.get(1)).getCount());
        assertTrue(((CloseFrame) requests.get(1)).isEnd());
        // getWidth gives the close code from the server's frame.
        assertEquals(1001, ((CloseFrame) responses.get(1)).getWidth());
    }

    @Test
    public void webSocketSegmentsOfSeveralFramesAreAllRecorded() throws Exception {
        event(CONNECT, (byte[]) null);
        event(SEND, "GET /push HTTP/1.1\r\nHost: ws.example.test\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n");
        event(RECV, "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n");
        // two segments of the same shape, each with three text frames "ok"
        byte[] frames = {(byte) 0x81, 0x02, 'o', 'k', (byte) 0x81, 0x02, 'o', 'k', (byte) 0x81, 0x02, 'o', 'k'};
        // Each segment holds three unmasked text frames: 0x81, length 2, then "ok".
        event(RECV, frames);
        event(RECV, frames);

        // One request, the upgrade, and seven responses: the 101 plus six frames.
        TcpConnection connection = connection(1, 7);
        // The last frame counts 4 bytes (2 header, 2 payload), so it was split out whole.
        assertEquals(4, ((CloseFrame) list(connection.getResponses()).get(6)).getCount());
    }
}
