package com.welvilio.agent;

import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;

/**
 * The agent's core: its logger, the worker thread that starts and stops the agent and runs the
 * uploads, and the uploader of the collected data (the collector client).
 */
public final class AgentCore {

    final Logger2 logger;
    AgentImpl logWorker;
    Uploader uploader;

    AgentCore(byte marker) {
        this.logger = AgentLogger.getLogger();
    }

    /**
     * Stops the agent and its worker thread.
     */
    final void shutdown() {
        AgentContext2.getInstance().stopAgent();
        if (logWorker != null) {
            logWorker.stopThread();
        }
    }
}
