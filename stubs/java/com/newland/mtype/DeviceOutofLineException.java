// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the reader went off line.
package com.newland.mtype;

public class DeviceOutofLineException extends DeviceRTException {

    public DeviceOutofLineException(String msg) {
        super(-3, msg);
    }
}
