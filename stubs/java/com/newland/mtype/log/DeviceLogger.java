// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the SDK logger.
package com.newland.mtype.log;

public interface DeviceLogger {

    void debug(String msg);

    void error(String msg);
}
