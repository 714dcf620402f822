/*
 * Holder class: the JVM creates INSTANCE once, on first access, under class-initialization
 * locking.
 */
package com.welvilio.common.util;

final class ExceptionLoggerHolder
{
  static final ExceptionLogger INSTANCE = new ExceptionLogger();

  private ExceptionLoggerHolder()
  {
  }
}
