/*
 * Runnable that reads a stream line by line until it ends, appending each line to a local buffer.
 * A read error prints its stack trace and stops the reading.
 */
package com.welvilio.common.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

final class StreamDrainer
  implements Runnable
{
  private InputStream inputStream;

  StreamDrainer(InputStream paramInputStream)
  {
    this.inputStream = paramInputStream;
  }

  @Override
  public final void run() {
    BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(this.inputStream));
    StringBuffer localStringBuffer = new StringBuffer();
    try {
      while (true) {
        String str2 = localBufferedReader.readLine();
        if (str2 == null)
          break;
        localStringBuffer.append(str2);
        localStringBuffer.append("\n");
      }
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
  }
}
