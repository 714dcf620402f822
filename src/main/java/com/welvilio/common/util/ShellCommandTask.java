/*
 * Task that runs one command through Runtime.exec and returns the first line of its standard
 * output, or null. The class also has a helper that writes long text to the Android log in pieces.
 */
package com.welvilio.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ShellCommandTask
        implements Task
{
    private String command;

    public ShellCommandTask()
    {
    }

    // Logs a long message in chunks of 2000 characters, at most 100 chunks.
    private static void logInChunks(String paramString1, String paramString2)
    {
        // Trace for 4500 characters: 0-2000 and 2000-4000 are logged under tag+0 and tag+1, and
        // the last piece, 4000-4500, under the plain tag.
        int i = paramString2.length();
        int j = 0;
        int k = 2000;
        int m = 0;
        while (m < 100)
        {
            if (i <= k)
            {
                Log.w(paramString1, paramString2.substring(j, i));
                break;
            }
            Log.w(paramString1 + m, paramString2.substring(j, k));
            j = k;
            k += 2000;
            m++;
        }
    }

    ShellCommandTask(String paramString)
    {
        this.command = paramString;
    }

    @Override
    public Object call()
    {
        Object str2 = null;
        Process localProcess1 = null;
        BufferedReader localBufferedReader = null;
        try
        {
            // exec(String) splits the command on whitespace and runs no shell, so pipes and quotes
            // are not interpreted. A null command throws, the catch swallows it, and call returns
            // null.
            localProcess1 = Runtime.getRuntime().exec(this.command);
            localBufferedReader = new BufferedReader(new InputStreamReader(localProcess1.getInputStream()));

            str2 = localBufferedReader.readLine();
            localBufferedReader.close();
        }
        catch (Throwable localThrowable2)
        {
        }
        finally
        {
            try
            {
                if (localBufferedReader != null)
                    localBufferedReader.close();
                // exitValue throws while the process still runs, so an unfinished command is
                // destroyed rather than waited for.
                if (localProcess1 != null)
                    localProcess1.exitValue();
            }
            catch (Throwable localThrowable3)
            {
                try
                {
                    localProcess1.destroy();
                }
                catch (Throwable localThrowable6)
                {
                }
            }
        }
        return str2;
    }
}
