package com.welvilio.agent;

import com.welvilio.log.AgentLogger;
import com.welvilio.log.Logger2;

public abstract class BaseConfigured implements Component {
    public boolean enabled;
    public Logger2 traceContext = null;
    public AgentContext2 config;

    /**
     * The logger comes from the AgentLogger singleton, so every instance shares it.
     */
    public BaseConfigured(AgentContext2 config) {
        this.config = config;
        this.traceContext = AgentLogger.getInstance();
    }




}
