/*
 * Declares a frame that attaches to a ByteStream, toggles an active flag, and exposes a key, value
 * and dimensions.
 */
package com.welvilio.codec;

public abstract interface Frame
{
  public abstract void attach(ByteStream stream);

  public abstract void setActive(boolean active);

  public abstract boolean isActive();

  public abstract boolean isValid();

  public abstract String getKey();

  public abstract String getValue();

  public abstract int getWidth();

  public abstract int getHeight();
}
