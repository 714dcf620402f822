/*
 * Task that runs a command through Runtime.exec and reads a single line of its standard output,
 * with the same steps as ShellCommandTask.call.
 */
package com.welvilio.common.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class ShellLineTask
  implements Task
{
  private String command;

  ShellLineTask(String paramString)
  {
    this.command = paramString;
  }

  // Runs the command and returns the first line of its output, or null.
  @Override
  public final Object call() {
    String str2 = null;
    Process localProcess1 = null;
    BufferedReader localBufferedReader = null;
    try {
      localProcess1 = Runtime.getRuntime().exec(this.command);
      localBufferedReader = new BufferedReader(new InputStreamReader(localProcess1.getInputStream()));

      str2 = localBufferedReader.readLine();
      localBufferedReader.close();
    }
    catch (Throwable localThrowable2) {
    }
    finally {
      try {
        if (localBufferedReader != null)
          localBufferedReader.close();
        // exitValue throws if the command is still running. That path destroys the process, and
        // errors while destroying are ignored.
        if (localProcess1 != null)
          localProcess1.exitValue();
      } catch (Throwable localThrowable3) {
        try { localProcess1.destroy(); } catch (Throwable localThrowable6) {  }
      }
    }
    return str2;
  }
}
