/*
 * Abstract Component base that keeps the given AgentContext2, a logger from
 * AgentLogger.getInstance(), and an enabled flag that starts false.
 */
package com.welvilio.agent;

import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.Logger2;

public abstract class BaseConfigured implements Component {
    public boolean enabled;
    public Logger2 log = null;
    public AgentContext2 config;

    public BaseConfigured(AgentContext2 config) {
        this.config = config;
        this.log = AgentLogger.getInstance();
    }




}
