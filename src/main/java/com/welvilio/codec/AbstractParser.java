/*
 * Provides the shared base for byte-stream parsers. It keeps a message's start and end times, read
 * offset, byte count, limit, mode, a parse state with the state before it, and a status code. At
 * construction it snapshots the device's network type, standard, signal and operator into a
 * NetState, unless NetRecordManager reports flushing. parse reports how many bytes remain from a
 * start index. isEnd turns true once a subclass sets the state to -1 through setState.
 */
package com.welvilio.codec;

import com.welvilio.logging.WebSocketLogger;
import com.welvilio.agent.SdkConfig;
import com.welvilio.device.DeviceMonitor;
import com.welvilio.session.NetState;
import com.welvilio.netbackup.NetRecordManager;

public abstract class AbstractParser
  implements Parser
{
  private long startTime = 0L;
  private long endTime = 0L;
  private int offset = 0;
  private int count = 0;
  private int limit = 0;

  private byte state = 0;
  private byte previousState = 0;

  private byte mode = 0;

  private NetState context = null;

  private int statusCode = 0;

  /**
   * Every argument is stored as given; getContext later returns null whenever the network snapshot
   * was skipped.
   */
  public AbstractParser(long startTime, long endTime, int offset, int count, int limit, byte mode)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.offset = offset;
    this.count = count;
    this.limit = limit;
    this.mode = mode;

    if (!NetRecordManager.flushing)
      this.context = new NetState(DeviceMonitor.getInstance().getNetworkType(), DeviceMonitor.getInstance().getNetworkStandard(), DeviceMonitor.getInstance().getSignal(), DeviceMonitor.getInstance().getOperatorName());
  }

  /**
   * Starts the byte count at zero.
   */
  public AbstractParser(long startTime, long endTime, int offset, int limit, byte mode)
  {
    this(startTime, endTime, offset, 0, limit, mode);
  }

  public final NetState getContext()
  {
    return this.context;
  }

  private void setContext(NetState context)
  {
    this.context = context;
  }

  public final long getStartTime()
  {
    return this.startTime;
  }

  public final void setStartTime(long startTime)
  {
    this.startTime = startTime;
  }

  /**
   * Narrows end minus start to int: start 1000 and end 1250 give 250, and an end before the start
   * gives a negative value.
   */
  public final int getDuration()
  {
    return (int)(this.endTime - this.startTime);
  }

  private int getLimit()
  {
    return this.limit;
  }

  private void setLimit(int limit)
  {
    this.limit = limit;
  }

  private byte getPreviousState()
  {
    return this.previousState;
  }

  public final long getEndTime()
  {
    return this.endTime;
  }

  public final void setEndTime(long endTime)
  {
    this.endTime = endTime;
  }

  private int getOffset()
  {
    return this.offset;
  }

  public final int getCount()
  {
    return this.count;
  }

  /**
   * Adds to the running total rather than replacing it, so each call should pass only newly
   * counted bytes.
   */
  public final void addCount(int count)
  {
    this.count += count;
  }

  public final void addOffset(int offset)
  {
    this.offset += offset;
  }

  public final byte getMode()
  {
    return this.mode;
  }

  private void setMode(byte mode)
  {
    this.mode = mode;
  }

  @Override
  public int parse(byte[] data)
  {
    // Parses from index zero, so the result is the whole array length, or 0 for null or empty
    // data.
    return parse(data, 0);
  }

  @Override
  public int parse(byte[] data, int offset)
  {
    int limit = 0;

    if ((data == null) || (data.length == 0)) {
      return limit;
    }

    // An index past the end, such as 12 into a 10-byte array, yields 0 and is logged only when
    // launch tracking is enabled; index 4 into 10 bytes yields 6.
    if (data.length - offset < 0)
    {
      if (SdkConfig.getInstance().launchTrackingEnabled.get()) {
        WebSocketLogger.error("parse data error," + "data.length:" + data.length + ",fromIndex:" + offset);
      }

    }
    else
      limit = data.length - offset;

    return limit;
  }

  /**
   * The status code of a response message, 0 until its status line is read.
   */
  public final int getStatusCode()
  {
    return this.statusCode;
  }

  public final void setStatusCode(int statusCode)
  {
    this.statusCode = statusCode;
  }

  public final byte getState()
  {
    return this.state;
  }

  // Remembers the current state before switching to the new one.
  public final void setState(byte state)
  {
    this.previousState = this.state;
    this.state = state;
  }

  @Override
  public boolean isEnd()
  {
    // -1 is the terminal state value; no other value ends parsing here.
    return this.state == -1;
  }

  @Override
  public final int adjust(int limit)
  {
    return limit;
  }

  @Override
  public int getMinLength()
  {
    return 0;
  }

  @Override
  public String getDescription()
  {
    return null;
  }
}
