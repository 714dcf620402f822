/*
 * Parses one binary frame fed through readInto a byte at a time, with state as the current step.
 * The steps are three payload-length bytes (state 1), one byte kept in flags (2), one in
 * extraFlags (3), four length-field bytes (4), and then the payload (5). After that, state 0
 * refuses further input. The pieces collect in headerBuf, flags, extraFlags, lengthBuf and
 * payload, which getHeader, getBody, getLength and the bit tests read back. The static helpers
 * only map a URL prefix to an integer code and share no state with the parser.
 */
package com.welvilio.common.util;

import com.welvilio.buffer.FrameBuffer;
import com.welvilio.codec.ByteStream;

public class FrameParser implements ByteStream {


    private int streamId;
    private long startTime;
    private long endTime;
    private byte state;
    private byte flags;
    private byte extraFlags;
    private int consumed;
    private FrameBuffer payload;
    private FrameBuffer headerBuf;
    private FrameBuffer lengthBuf;
    private int count;

    private FrameParser() {
    }

    public static int getHttpSchemeType(String s) {
        if (StringUtils2.isEmpty(s)) {
            return 1;
        } else {
            if (s.startsWith("https://")) {
                return 2;
            }
            return 1;
        }
    }

    public static int getH2SchemeType(String s) {
        if (StringUtils2.isEmpty(s)) {
            return 3;
        } else {
            if (!s.startsWith("https://") && !s.startsWith("h2://")) {
                return 3;
            }
            return 4;
        }
    }

    public static int getWssSchemeType(String s) {
        if (StringUtils2.isEmpty(s)) {
            return 5;
        } else {
            if (!s.startsWith("https://") && !s.startsWith("wss://")) {
                return 5;
            }
            return 6;
        }
    }

    private FrameParser(int streamId, long startTime, long endTime) {
        this(startTime, endTime, 0, streamId);
    }

    public FrameParser(long startTime, long endTime, int s, int streamId) {
        // Starting in state 1 makes readInto expect the first header byte; the no-argument
        // constructor leaves state 0, so readInto on such an instance returns at once.
        this.state = 1;

        this.streamId = streamId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = s;
    }

    @Override
    public int getCount() {
        // Widens flags without sign extension, so 0x80 gives 128.
        return 0xFF & flags;
    }

    public byte getFlags() {
        return flags;
    }

    @Override
    public byte getType() {
        return extraFlags;
    }

    public int readHeaderLength() {
        byte[] ptr;
        int hLength = 0;
        if (headerBuf != null) {
            ptr = headerBuf.getBytes();
            // Combines the three bytes big-endian, e.g. 00 01 02 gives 258; fewer than three
            // buffered bytes give 0.
            if (ptr.length == 3)
                hLength = (ptr[0] & 0xff) << 16 | (ptr[1] & 0xff) << 8 | (ptr[2] & 0xff);
        }
        return hLength;
    }

    public int readLengthField() {
        byte[] ptr;
        int length = -1;
        if (lengthBuf != null) {
            ptr = lengthBuf.getBytes();
            // Four bytes combine big-endian, e.g. 00 00 01 00 gives 256; a negative result is
            // reported as -2, and fewer than four buffered bytes leave -1.
            if (ptr.length == 4) {
                length = (ptr[0] & 0xff) << 25 >> 1 | (ptr[1] & 0xff) << 16 | (ptr[2] & 0xff) << 8 | (ptr[3] & 0xff);
                if (length < 0) length = -2;
            }
        }
        return length;
    }

    public int getPayloadFirstByte() {
        // Returns 0 until a payload buffer exists, then its first byte as 0..255.
        if (payload == null) {
            return 0;
        }
        byte[] ptr;
        ptr = payload.getBytes();

        return ptr[0] & 0xff;
    }

    public boolean isEndStream() {
        return hasFlag((byte) 0x1);
    }

    public boolean isPriority() {
        return hasFlag((byte) 0x20);
    }

    public boolean isEndHeaders() {
        return hasFlag((byte) 0x4);
    }

    public boolean isAckFlag() {
        return hasFlag((byte) 0x4);
    }

    public boolean isCompressedFlag() {
        return hasFlag((byte) 0x1);
    }

    public boolean hasPadding() {
        return hasFlag((byte) 0x8);
    }

    public boolean isExclusive() {
        return hasFlag((byte) 0x20);
    }

    private boolean hasFlag(byte flag) {
        // True only when every bit of flag is set in extraFlags, the byte read in state 3.
        return flag == (extraFlags & flag);
    }


    @Override
    public int readInto(int offset, byte[] dst) {
        int length = dst.length;
        int ret;
        // Takes bytes of dst from offset onward, each step returning how many it used. Returns the
        // offset where it stopped: dst.length, or earlier once state reaches 0.
        while (offset < length) {
            ret = 0;
            if (isEmpty()) {
                break;
            }
            switch (state) {
                case 1:
                    //read the header
                    ret = feedHeaderByte(dst[offset]);
                    break;
                case 2:
                    ret = readFlags(dst[offset]);
                    break;
                case 3:
                    ret = readExtraFlags(dst[offset]);
                    break;
                case 4:
                    ret = feedLengthByte(dst[offset]);
                    break;
                case 5:
                    ret += copyPayloadChunk(offset, dst);
                    break;
            }
            offset += ret;
        }
        return offset;
    }

    private int copyPayloadChunk(int offset, byte[] dst) {

        // Takes at most what remains of the declared payload length. For example, length 10 with 4
        // consumed and 20 bytes left takes 6 and ends the frame. With only 3 bytes left, it takes
        // all 3, consumed becomes 7, and state stays 5.
        int headerLength = readHeaderLength();
        int want = headerLength - getConsumed();
        int left = dst.length - offset;
        if (want <= left) {
            appendPayload(offset, want, dst);
            consumed += want;
            //consumed payload,reset state
            setFlag((byte) 0);
            return want;
        }
        appendPayload(offset, left, dst);
        consumed += left;
        return left;
    }

    private void appendPayload(int offset, int length, byte[] src) {
        // Bytes are stored only when the flags byte is nonzero; otherwise they still count toward
        // consumed, but getBody stays null.
        if (!isComplete()) {
            return;
        }
        if (payload == null) {
            payload = new FrameBuffer();
        }
        payload.write(src, length, offset);
    }

    private int getConsumed() {
        return consumed;
    }

    private int feedLengthByte(byte b) {
        if (lengthBuf == null) {
            lengthBuf = new FrameBuffer();
        }
        if (lengthBuf.getBytes() == null || lengthBuf.getBytes().length < 4) {
            lengthBuf.append(b);
        }
        // The fourth byte moves to state 5, or straight to state 0 when the three-byte length is
        // zero, so an empty payload ends the frame here.
        if (lengthBuf.getBytes().length >= 4) {
            setFlag((byte) 5);
            if (readHeaderLength() == 0) {
                setFlag((byte) 0);
            }
        }
        return 1;
    }

    private int feedLengthBytes(byte b) {
        if (lengthBuf == null) {
            lengthBuf = new FrameBuffer();
        }
        if (lengthBuf.getBytes() == null || lengthBuf.getBytes().length < 4) {
            lengthBuf.append(b);
        }
        return lengthBuf.getBytes().length;
    }

    private int readExtraFlags(byte b) {
        extraFlags = (byte) (b);
        setFlag((byte) 4);
        return 1;
    }

    private int readFlags(byte b) {
        flags = (byte) (b);
        setFlag((byte) 3);
        return 1;
    }

    private int feedHeaderByte(byte b) {
        if (headerBuf == null) {
            headerBuf = new FrameBuffer();
        }
        if (headerBuf.getBytes() == null || headerBuf.getBytes().length < 3) {
            headerBuf.append(b);
        }
        if (headerBuf.getBytes().length >= 3) {
            setFlag((byte) 2);
        }
        return 1;
    }

    private int feedHeaderByteCount(byte b) {
        if (headerBuf == null) {
            headerBuf = new FrameBuffer();
        }
        if (headerBuf.getBytes() == null || headerBuf.getBytes().length < 3) {
            headerBuf.append(b);
        }
        return headerBuf.getBytes().length;
    }

    @Override
    public int getLength() {
        // Reports frame bytes taken so far against a 9-byte header (3+1+1+4). A finished frame
        // gives 9 plus the payload length, and state 4 with two length bytes gives 5+2=7.
        switch (state) {
            case 0:
                return 9 + readHeaderLength();
            case 1:
                return headerBuf == null ? 0 : headerBuf.size();
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return lengthBuf == null ? 5 : 5 + lengthBuf.size();
            case 5:
                return consumed + 9;

        }
        return 0;
    }


    @Override
    public byte getFlag() {
        return state;
    }

    @Override
    public void setFlag(byte b) {
        state = b;
    }

    @Override
    public int getDepth() {
        return streamId;
    }

    @Override
    public void setIndex(int index) {
        this.streamId = index;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.startTime = timestamp;
    }

    @Override
    public long getEndTimeValue() {
        return endTime;
    }

    @Override
    public void setEndTime(long timestamp) {
        this.endTime = timestamp;
    }

    @Override
    public int getStatus() {
        return count;
    }

    @Override
    public void advance(int count) {
        this.count = this.count + 1;
    }

    @Override
    public FrameBuffer getHeader() {
        // Builds a fresh buffer of header bytes in input order, or returns null before the first
        // byte; flags and extraFlags are appended as zeros if not yet read.
        if (headerBuf == null) {
            return null;
        }
        FrameBuffer  headerArray = new FrameBuffer();
        headerArray.append(headerBuf.getBytes());
        headerArray.append(flags);
        headerArray.append(extraFlags);
        if (lengthBuf != null) {
            headerArray.append(lengthBuf.getBytes());
        }
        return headerArray;
    }

    @Override
    public FrameBuffer getBody() {
        return payload;
    }

    @Override
    public boolean isComplete(){
        // Tests the flags byte rather than state; appendPayload relies on it to decide whether
        // payload bytes are kept.
        return getFlags() != 0;
    }

    @Override
    public boolean isClosed(){
        // getFlags is signed while getCount is 0..255, so only flags values 2 through 8 pass both
        // tests.
        return getFlags()>1 && getCount()<9;
    }

    @Override
    public boolean isEmpty(){
        return state == 0;
    }

    @Override
    public int getMark(){
        return readLengthField();
    }

    @Override
    public int getOffset(){
        return 0;
    }
}
