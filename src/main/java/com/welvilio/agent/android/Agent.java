/*
 * Static facade for the app. Every method delegates to the AgentContext2 singleton, and getImpl
 * returns that singleton only while it reports itself started.
 */
package com.welvilio.agent.android;

import android.content.Context;

import com.welvilio.agent.AgentContext2;

/**
 * The agent's entry point for the app. Set the token, channel and collector addresses on SdkConfig,
 * then call start from Application.onCreate.
 */
public final class Agent {

    /**
     * The customer this build of the agent is made for; empty for the general build.
     */
    public static final String CUSTOMER = "";

    private Agent() {
    }

    public static void start(Context context) {
        AgentContext2.getInstance().start(context);
    }

    /**
     * The running agent, or null before start.
     */
    public static Object getImpl() {
        return isNullAgentImpl() ? null : AgentContext2.getInstance();
    }

    public static boolean isNullAgentImpl() {
        // Not started counts as a null implementation, so getImpl returns null until the context
        // reports itself started.
        return !AgentContext2.getInstance().isStarted();
    }
}
