/*
 * Static wrappers that route the WebView collector's messages to AgentLogger's shared logger.
 */
package com.welvilio.agent.android.services.webview;

import com.welvilio.logging.AgentLogger;

/**
 * Static log calls of the WebView collector, through the shared logger.
 */
public final class WebViewLog {

    private WebViewLog() {
    }

    public static void debug(String msg) {
        AgentLogger.getLogger().debug(msg);
    }

    /**
     * Passes the format and argument through unformatted, whereas error formats with String.format
     * before logging.
     */
    public static void debug(String format, Object arg) {
        AgentLogger.getLogger().debug(format, arg);
    }

    public static void warn(String msg) {
        AgentLogger.getLogger().warn(msg);
    }

    public static void error(String format, Object arg) {
        AgentLogger.getLogger().error(String.format(format, arg));
    }

    public static void exception(String msg, Throwable t) {
        AgentLogger.getLogger().error(msg, t);
    }
}
