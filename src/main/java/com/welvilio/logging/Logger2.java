/*
 * Declares the log sink that AgentLogger.getLogger() hands to the agent's classes; each method
 * takes a ready message, and some also take format arguments or a Throwable that is recorded with
 * it.
 */
package com.welvilio.logging;

/**
 * The agent's log sink. Formatted variants use String.format with the given arguments.
 */
public interface Logger2 {

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void log(String msg);

    void logException(String tag, Throwable t);

    void printError(String msg);

    void reportError(String msg);

    void d(String msg);

    void e(String msg);

    void e(String msg, Throwable t);
}
