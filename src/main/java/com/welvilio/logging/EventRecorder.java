package com.welvilio.logging;

/**
 * The agent's event recorder, handed to AgentImpl by AgentLogger.getRecorder().
 */
public final class EventRecorder {
}
