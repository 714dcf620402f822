// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): makes SDK loggers that write to android.util.Log.
package com.newland.mtype.log;

import android.util.Log;

public class DeviceLoggerFactory {

    public static DeviceLogger getLogger(final String tag) {
        return new DeviceLogger() {
            public void debug(String msg) {
                Log.d(tag, msg);
            }

            public void error(String msg) {
                Log.e(tag, msg);
            }
        };
    }
}
