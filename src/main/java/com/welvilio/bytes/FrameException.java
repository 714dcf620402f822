/*
 * Big-endian decoding of the leading two or four bytes of an array; callers must supply at least
 * that many bytes.
 */
package com.welvilio.bytes;

/**
 * Reads big-endian numbers from frame fields.
 */
public final class FrameException {

    private FrameException() {
    }

    public static short readUint16(byte[] bytes) {
        return (short) ((bytes[0] & 0xff) << 8 | (bytes[1] & 0xff));
    }

    public static long readUint32(byte[] bytes) {
        // Masking widens the signed int to its unsigned value, e.g. bytes FF FF FF FF give
        // 4294967295.
        return (long) readInt32(bytes) & 0xffffffffL;
    }

    public static int readInt32(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }
}
