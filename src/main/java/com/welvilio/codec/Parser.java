/*
 * Declares parsing from a byte array, optionally from a start index, plus length, description and
 * end queries.
 */
package com.welvilio.codec;

public abstract interface Parser
{
  public abstract int parse(byte[] data);

  public abstract int parse(byte[] data, int fromIndex);

  public abstract int adjust(int value);

  public abstract int getMinLength();

  public abstract String getDescription();

  public abstract boolean isEnd();
}
