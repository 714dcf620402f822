/*
 * Append-only byte accumulator. Appends copy into a backing array that grows when it is short,
 * size marks the valid prefix, and reads return copies. reset and clear keep the capacity for
 * reuse, while release also drops the array.
 */
package com.welvilio.buffer;

import java.util.Arrays;

/**
 * A growing byte buffer of the stream parsers. getBytes returns a copy of the bytes held, or null
 * while the buffer is empty.
 */
public final class FrameBuffer {

    /**
     * Starts at 64 bytes; only the first size bytes are meaningful.
     */
    private byte[] data = new byte[64];
    private int size;

    public FrameBuffer() {
    }

    public FrameBuffer(byte[] bytes) {
        append(bytes);
    }

    private void ensure(int extra) {
        if (size + extra > data.length) {
            // Grows to twice the capacity or to the exact need, whichever is larger. For example,
            // 64 bytes holding 60 plus 10 more becomes 128, and 60 plus 200 more becomes 260.
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + extra));
        }
    }

    public final void append(byte b) {
        ensure(1);
        data[size++] = b;
    }

    public final void append(byte[] bytes) {
        if (bytes != null) {
            append(bytes, bytes.length, 0);
        }
    }

    /**
     * Appends the first length bytes of the array.
     */
    public final void append(byte[] bytes, int length) {
        append(bytes, length, 0);
    }

    /**
     * Appends length bytes of the array starting at offset, as many as the array holds.
     */
    public final void append(byte[] bytes, int length, int offset) {
        if (bytes == null || offset < 0 || offset >= bytes.length) {
            return;
        }
        // Clamps the count to what remains after offset. For example, 10 bytes with offset 7 and
        // length 5 copy 3 bytes, and a negative length copies nothing.
        int count = Math.min(length, bytes.length - offset);
        if (count <= 0) {
            return;
        }
        ensure(count);
        System.arraycopy(bytes, offset, data, size, count);
        size += count;
    }

    /**
     * Same argument order as append, with length before offset, unlike OutputStream.write.
     */
    public final void write(byte[] bytes, int length, int offset) {
        append(bytes, length, offset);
    }

    public final byte[] getBytes() {
        // An empty buffer returns null rather than an empty array, so callers must check.
        return size == 0 ? null : Arrays.copyOf(data, size);
    }

    /**
     * The bytes from index from up to to, or null when the buffer holds fewer.
     */
    public final byte[] getBytes(int from, int to) {
        if (from < 0 || to > size || from > to) {
            return null;
        }
        return Arrays.copyOfRange(data, from, to);
    }

    public final byte[] getData() {
        return getBytes();
    }

    public final byte[] toByteArray() {
        return getBytes();
    }

    public final String asString() {
        // Decodes with the platform default charset.
        return new String(data, 0, size);
    }

    public final int size() {
        return size;
    }

    public final void reset() {
        size = 0;
    }

    public final void clear() {
        reset();
    }

    public final void release() {
        size = 0;
        // Capacity 0 still works, because the next ensure grows the array to the exact need.
        data = new byte[0];
    }
}
