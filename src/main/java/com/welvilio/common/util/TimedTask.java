/*
 * Runs a Task on its own thread, named BR_CDL, and lets the starter wait for it for a bounded time
 * through a one-count latch. run stores the task's result and then counts down, while startAndWait
 * starts the thread and awaits the latch.
 */
package com.welvilio.common.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TimedTask extends NamedThread
{
    private CountDownLatch latch = null;
    private Task task = null;
    /**
     * Default is 500 ms. The constructor replaces it only with a positive value, so TimedTask(0,
     * t) waits 500 ms and TimedTask(2000, t) waits 2000 ms.
     */
    private int timeoutMillis = 500;
    private NamedThread thread;
    Object result = null;

    private TimedTask(int paramInt, String name, Task paramRunnable, CountDownLatch paramCountDownLatch) {
        super(name);
        this.latch = paramCountDownLatch;
        this.task = paramRunnable;
        if (paramInt > 0)
            this.timeoutMillis = paramInt;
    }

    public TimedTask(int paramInt, Task paramRunnable)
    {
        this(paramInt, "CDL", paramRunnable, new CountDownLatch(1));
    }

    public final void startAndWait()
    {
        try
        {
            start();
            // On timeout, await just returns, so getResult may still be null while the task keeps
            // running. A second call fails in start, and the error is printed.
            if ((this.latch != null) && (this.latch.getCount() > 0L))
                this.latch.await(this.timeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    @Override
    public final void run()
    {
        if (this.task != null)
            this.result = this.task.call();
        // Counting down after storing result lets a caller whose await returned in time see the
        // value.
        if (this.latch != null)
            this.latch.countDown();
    }

    public final Object getResult() {
        return this.result;
    }
}
