package com.chinaums.mposplugin.net;

/**
 * Checked exception with a message and an optional cause, and no extra fields.
 */
public class NoSessionException extends Exception {

    public NoSessionException(String message) {
        super(message);
    }

    public NoSessionException(String message, Throwable e) {
        super(message, e);
    }
}
