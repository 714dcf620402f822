/*
 * Thread named with a BR_ prefix, at normal priority 5, whose uncaught exceptions go to the shared
 * ExceptionLogger.
 */
package com.welvilio.common.util;

public class NamedThread extends Thread
{
    private NamedThread(String paramString, int paramInt) {
        super(paramString);
        setPriority(5);
        setUncaughtExceptionHandler(ExceptionLogger.getInstance());
    }

    /**
     * Values of zero or less skip sleeping. An interrupt ends the sleep early and is swallowed,
     * which leaves the thread's interrupted status cleared.
     */
    public static void sleepQuietly(int paramInt) {
        if (paramInt > 0)
            try {
                Thread.sleep(paramInt);
            }
            catch (Exception localException)
            {
            }
    }

    public NamedThread(String paramString) {
        this("BR_" + paramString, 5);
    }
}
