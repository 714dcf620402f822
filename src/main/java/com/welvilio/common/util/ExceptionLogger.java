/*
 * Uncaught-exception handler that prints the throwable's stack trace to standard error, shared as
 * one instance through ExceptionLoggerHolder.
 */
package com.welvilio.common.util;

final class ExceptionLogger
  implements Thread.UncaughtExceptionHandler
{
  public static ExceptionLogger getInstance()
  {
    return ExceptionLoggerHolder.INSTANCE;
  }

  @Override
  public final void uncaughtException(Thread paramThread, Throwable paramThrowable)
  {
    paramThrowable.printStackTrace();
  }
}
