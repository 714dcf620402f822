/*
 * Holds one timestamped slice of a byte array, where offset and size locate the data inside
 * buffer. Only the constructor sets the fields, and it keeps the array reference as passed, so
 * callers share that array.
 */
package com.welvilio.common.util;

public class DataChunk {
    private long timestamp;
    private int size;
    private byte[] buffer;
    private int offset;

    /**
     * Leaves timestamp, size and offset at 0 and buffer null.
     */
    public DataChunk() {
    }

    public DataChunk(long timestamp, int size, byte[] bytes, int off) {
        this.timestamp = timestamp;
        this.size = size;
        this.buffer = bytes;
        this.offset = off;
    }

    public int getSize() {
        return this.size;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getOffset() {
        return offset;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }
}
