/*
 * Checked exception whose message always starts with a fixed prefix followed by the caller's text.
 */
package com.welvilio.common.util;

public final class AgentException extends Exception
{
    private static final long serialVersionUID = 1L;
    private static String prefix = "BRAgentException : ";

    public AgentException(String s) {
        super(prefix + s);
    }
}
