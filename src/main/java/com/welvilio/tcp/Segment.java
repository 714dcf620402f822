/*
 * Holds one captured chunk: a timestamp, an index, a byte array and a length. All are set once in
 * the constructor and only read afterwards. getData hands back the array itself, not a copy.
 */
package com.welvilio.tcp;

public final class Segment {
    private byte[] data;
    private int index;
    private long timestamp;
    private int length;

    public Segment(long timestamp, int index, byte[] data, int length) {
        this.timestamp = timestamp;
        this.index = index;
        this.data = data;
        this.length = length;
    }
    
    public final int getIndex(){ return index; }
    
    public final long getTimestamp(){ return timestamp; }

    public final int getLength() {
        return length;
    }

    public final byte[] getData() {
        return data;
    }
}
