/*
 * Static holders created once at class load; getInstance and getLogger return the same
 * DefaultLogger.
 */
package com.welvilio.logging;

/**
 * Holds the agent's shared logger and event recorder.
 */
public final class AgentLogger {

    private static final Logger2 logger = new DefaultLogger();
    private static final EventRecorder recorder = new EventRecorder();

    private AgentLogger() {
    }

    public static Logger2 getInstance() {
        return logger;
    }

    public static Logger2 getLogger() {
        return logger;
    }

    public static EventRecorder getRecorder() {
        return recorder;
    }
}
