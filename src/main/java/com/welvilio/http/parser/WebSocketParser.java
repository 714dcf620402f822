/*
 * Handles a connection after a WebSocket upgrade, building CloseFrame messages from buffers that a
 * websocket FrameParser fills. An empty buffer that is closed always gets a new message of its
 * own. Any other empty buffer is attached to the newest message in its direction that is not yet
 * valid, or to a new message added to the list.
 */
package com.welvilio.http.parser;

import com.welvilio.codec.AbstractParser;
import com.welvilio.codec.ByteStream;
import com.welvilio.codec.Frame;
import com.welvilio.tcp.TcpConnection;
import com.welvilio.tcp.TcpStreamParser;
import com.welvilio.websocket.CloseFrame;
import com.welvilio.websocket.FrameParser;

import java.util.List;

public final class WebSocketParser extends TcpStreamParser {
    public WebSocketParser(TcpConnection connection) {
        super(connection);
    }

    @Override
    public final AbstractParser parseInbound(int depth, long startTime, long endTime) {
        return new CloseFrame(true, depth, startTime, endTime);
    }

    @Override
    public final AbstractParser parseOutbound(int depth, long startTime, long endTime) {
        return new CloseFrame(false, depth, startTime, endTime);
    }

    @Override
    public final ByteStream createBuffer(long startTime, long endTime, int depth) {
        // Note the argument order here: depth comes first. The segment count is the session's when
        // active and 0 otherwise.
        return this.isActive() ? new FrameParser(depth, startTime, endTime, this.getSession().getParsedSegments()) : new FrameParser(depth, startTime, endTime, 0);
    }

    @Override
    public final Frame createMessage(boolean isRequest, ByteStream stream) {
        CloseFrame message = new CloseFrame(isRequest, stream);
        // Messages built from a buffer get the session set explicitly.
        message.setSession(this.getSession());
        return message;
    }

    @Override
    public final Frame createOutboundMessage(boolean isRequest, ByteStream stream) {
        if (stream != null && stream.isEmpty()) {
            Frame message;
            List<Frame> messages;
            if (isRequest) {
                // Requests go to the inbound list and responses to the outbound list.
                messages = this.getInboundMessages();
            } else {
                messages = this.getOutboundMessages();
            }

            if (stream.isClosed()) {
                // A closed buffer gets a new message that is not added to the list, so later
                // buffers cannot attach to it.
                message = this.createMessage(isRequest, stream);
            } else {
                Frame attached = this.attachMessage(stream, messages);
                message = attached;
                if (attached == null) {
                    message = this.createMessage(isRequest, stream);
                    messages.add(message);
                }
            }

            message.attach(stream);
            return message;
        } else {
            return null;
        }
    }

    @Override
    public final Frame attachMessage(ByteStream stream, List<Frame> messages) {
        if (messages != null) {
            // the latest message that is not yet valid takes the data
            for (int index = messages.size() - 1; index >= 0; --index) {
                Frame message;
                if (!(message = messages.get(index)).isValid()) {
                    return message;
                }
            }
        }

        return null;
    }
}
