package com.chinaums.mposplugin.net;

/**
 * Checked exception with a message and an optional cause, and no extra fields.
 */
public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable e) {
        super(message, e);
    }
}
