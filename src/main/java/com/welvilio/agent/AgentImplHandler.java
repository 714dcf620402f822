package com.welvilio.agent;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the agent's start (what 1) and stop (what 2) on the worker thread.
 */
final class AgentImplHandler extends Handler {

    private final AgentImpl agentImpl;

    AgentImplHandler(AgentImpl agentImpl, Looper looper) {
        super(looper);
        this.agentImpl = agentImpl;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1) {
            AgentContext2.getInstance().startServices();
        } else if (msg.what == 2) {
            AgentContext2.getInstance().stopAgent();
        }
    }
}
