/*
 * Every method ends in one android.util.Log call under a single tag. The short aliases, log,
 * printError and reportError delegate to debug or error. The varargs forms pass through format
 * first.
 */
package com.welvilio.logging;

import android.util.Log;

/**
 * Writes the agent's messages to the Android log under the tag "BRSDK".
 */
public class DefaultLogger implements Logger2 {

    private static final String TAG = "BRSDK";

    private static String format(String format, Object... args) {
        // Without arguments the text is logged as is, so a stray '%' in a plain message is never
        // parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            // A pattern that doesn't fit its arguments is logged raw instead of throwing.
            return format;
        }
    }

    @Override
    public void debug(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    @Override
    public void debug(String format, Object... args) {
        debug(format(format, args));
    }

    @Override
    public void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    @Override
    public void info(String format, Object... args) {
        info(format(format, args));
    }

    @Override
    public void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    @Override
    public void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    @Override
    public void error(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    @Override
    public void log(String msg) {
        debug(msg);
    }

    @Override
    public void logException(String tag, Throwable t) {
        // The given tag becomes the message, while the log tag stays "BRSDK".
        Log.e(TAG, tag, t);
    }

    @Override
    public void printError(String msg) {
        error(msg);
    }

    @Override
    public void reportError(String msg) {
        error("BRAgentException : " + msg);
    }

    @Override
    public void d(String msg) {
        debug(msg);
    }

    @Override
    public void e(String msg) {
        error(msg);
    }

    @Override
    public void e(String msg, Throwable t) {
        error(msg, t);
    }
}
