// Stand-in for the Getui push SDK's logger: writes to the Android log.
package com.igexin.base.core.log;

import android.util.Log;

public class Logger {

    public static void log(String msg) {
        Log.i("Getui", msg);
    }
}
