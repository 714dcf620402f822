/*
 * Static forwarders for code that holds no logger: each call asks AgentLogger.getLogger() afresh
 * and passes the message through unchanged, at the same level.
 */
package com.welvilio.logging;

/**
 * Static log calls of the stream parsers, through the shared logger.
 */
public final class WebSocketLogger {

    private WebSocketLogger() {
    }

    public static void debug(String msg) {
        AgentLogger.getLogger().debug(msg);
    }

    public static void info(String msg) {
        AgentLogger.getLogger().info(msg);
    }

    public static void warn(String msg) {
        AgentLogger.getLogger().warn(msg);
    }

    public static void error(String msg) {
        AgentLogger.getLogger().error(msg);
    }
}
