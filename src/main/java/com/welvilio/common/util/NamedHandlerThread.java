/*
 * HandlerThread whose name gets the BR_ prefix. The public constructor passes the fixed priority
 * 5.
 */
package com.welvilio.common.util;

import android.os.HandlerThread;

public final class NamedHandlerThread extends HandlerThread
{
    private NamedHandlerThread(String paramString, int paramInt)
    {
        super("BR_" + paramString, 5);
    }

    public NamedHandlerThread(String paramString)
    {
        this(paramString, 5);
    }
}
