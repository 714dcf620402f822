// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the SDK logger.
package com.newland.mtype.log;

public interface DeviceLogger {

    void debug(String msg);

    void error(String msg);

    default void debug(String msg, Throwable t) {
        debug(msg + " " + t);
    }

    default void warn(String msg) {
        debug(msg);
    }

    default void warn(String msg, Throwable t) {
        debug(msg + " " + t);
    }

    default void error(String msg, Throwable t) {
        error(msg + " " + t);
    }
}
