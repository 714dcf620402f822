/*
 * Static shortcut to the application context held by the AgentContext2 singleton.
 */
package com.welvilio.common.util;

import android.content.Context;

import com.welvilio.agent.AgentContext2;

/**
 * The application context of the running agent; null before the agent starts.
 */
public final class ContextProvider {

    private ContextProvider() {
    }

    public static Context getContext() {
        return AgentContext2.getInstance().getContext();
    }
}
