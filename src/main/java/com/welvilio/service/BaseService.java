/*
 * Abstract base from which each agent service gets its agent context, fixed at construction, and a
 * logger field; init is an empty hook that subclasses may override.
 */
package com.welvilio.service;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.Component;
import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;

/**
 * Base of the agent's services: the agent context they belong to and the shared logger.
 */
public abstract class BaseService implements Component {

    /**
     * Fetched once for each instance, when the object is built.
     */
    public final Logger2 log = AgentLogger.getLogger();
    protected final AgentContext2 agentContext;

    public BaseService(AgentContext2 agentContext) {
        this.agentContext = agentContext;
    }

    /**
     * Prepares the service before its first start.
     */
    public void init() {
    }
}
