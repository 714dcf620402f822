/*
 * Task that runs logcat as two separate processes: the first dumps the current buffer with time
 * stamps and its lines are collected, and the second clears the buffer. The dump text is returned
 * even when a step fails, and then holds whatever was read before the error. The finally block
 * destroys the dump process if it has not exited and waits for the clear process.
 */
package com.welvilio.common.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

final class LogcatCapture implements Task
{
    LogcatCapture() {}

    // Dumps the buffered logcat output, then clears the log buffer.
    @Override
    public final Object call()
    {
        StringBuffer localStringBuffer = new StringBuffer();
        BufferedReader localBufferedReader = null;
        Process localProcess1 = null;
        Process localProcess2 = null;
        try
        {
            // logcat -d prints the buffer and exits instead of streaming, and -v time prefixes
            // each entry with its time.
            List localList1 = new ArrayList();
            localList1.add("logcat");
            localList1.add("-d");
            localList1.add("-v");
            localList1.add("time");
            List localList2 = new ArrayList();
            localList2.add("logcat");
            localList2.add("-c");
            String[] arrayOfString = new String[localList1.size()];
            arrayOfString = (String[])localList1.toArray(arrayOfString);
            localProcess1 = Runtime.getRuntime().exec(arrayOfString);
            localBufferedReader = new BufferedReader(new InputStreamReader(localProcess1.getInputStream()));
            // The error stream goes to StringUtils2.drainStream before standard output is read.
            if (localProcess1.getErrorStream() != null)
                StringUtils2.drainStream(localProcess1.getErrorStream());
            while (true)
            {
                String str = localBufferedReader.readLine();
                if (str == null) {
                    break;
                }
                // Each line is rejoined with a \n terminator.
                localStringBuffer.append(str + '\n');
            }
            arrayOfString = new String[localList2.size()];
            arrayOfString = (String[])localList2.toArray(arrayOfString);
            // The clear runs only after the dump has been read to its end, so captured entries are
            // read before they are cleared.
            localProcess2 = Runtime.getRuntime().exec(arrayOfString);
            // Both pipes of the clear command go to drainStream, but only when both are non-null.
            if ((localProcess2.getInputStream() != null) && (localProcess2.getErrorStream() != null))
            {
                StringUtils2.drainStream(localProcess2.getInputStream());
                StringUtils2.drainStream(localProcess2.getErrorStream());
            }
        }
        catch (Throwable localThrowable2)
        {
            localThrowable2.printStackTrace();
        }
        finally
        {
            try
            {
                if (localBufferedReader != null)
                    localBufferedReader.close();
                // exitValue throws IllegalThreadStateException while the process is still running,
                // and the catch then destroys it.
                if (localProcess1 != null)
                    localProcess1.exitValue();
            }
            catch (Throwable localThrowable1)
            {
                localProcess1.destroy();
            }
            if (localProcess2 != null)
                try
                {
                    // waitFor blocks until the clear command exits. If the wait is interrupted,
                    // the process is destroyed instead.
                    localProcess2.waitFor();
                }
                catch (Throwable localThrowable3)
                {
                    localProcess2.destroy();
                }
        }
        return localStringBuffer.toString();
    }
}
