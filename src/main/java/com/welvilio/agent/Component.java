/*
 * Lifecycle contract the agent context uses to start and stop its parts.
 */
package com.welvilio.agent;

/**
 * A part of the agent that the agent context starts and stops.
 */
public interface Component {

    boolean start();

    boolean stop();
}
