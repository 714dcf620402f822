/*
 * Declares the contract for a captured byte stream: setters for timestamp, index, end time and
 * flag, read-only views of its type, length, depth, times, status, header and body buffers,
 * completion and closed checks, and offset advancing and copying into an array.
 */
package com.welvilio.codec;

import com.welvilio.buffer.FrameBuffer;

public abstract interface ByteStream
{
  public abstract void setTimestamp(long timestamp);

  public abstract void setIndex(int index);

  public abstract void setEndTime(long endTime);

  public abstract byte getType();

  public abstract int getLength();

  public abstract byte getFlag();

  public abstract int getDepth();

  public abstract long getStartTime();

  public abstract long getEndTimeValue();

  public abstract int getStatus();

  public abstract FrameBuffer getHeader();

  public abstract FrameBuffer getBody();

  public abstract boolean isComplete();

  public abstract boolean isClosed();

  public abstract boolean isEmpty();

  public abstract void setFlag(byte flag);

  public abstract int getOffset();

  public abstract void advance(int count);

  public abstract int getMark();

  public abstract int getCount();

  public abstract int readInto(int offset, byte[] buffer);
}
