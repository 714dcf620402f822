/*
 * Handler bound to the given Looper, so its messages run on that Looper's thread.
 */
package com.welvilio.common.util;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler
{
    public LooperHandler(Looper paramLooper)
    {
        super(paramLooper);
    }
}
