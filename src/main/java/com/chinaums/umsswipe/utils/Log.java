/*
 * Forwards debug messages to the platform log under one fixed tag, with or without a Throwable.
 */
package com.chinaums.umsswipe.utils;

/**
 * The driver library's log, under one tag.
 */
public class Log {

    /**
     * One tag for the whole library, so all its messages can be filtered together.
     */
    private static final String TAG = "UMSSwipe";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable tr) {
        android.util.Log.d(TAG, msg, tr);
    }
}
