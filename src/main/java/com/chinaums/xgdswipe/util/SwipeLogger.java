/*
 * A thin pass-through to the platform debug log, with the tag chosen by each caller.
 */
package com.chinaums.xgdswipe.util;

import android.util.Log;

/**
 * Debug log of the UPOS driver helpers.
 */
public class SwipeLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
