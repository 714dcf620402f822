// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the reader did not answer in time.
package com.newland.mtype;

public class ProcessTimeoutException extends DeviceRTException {

    public ProcessTimeoutException(String msg) {
        super(-2, msg);
    }
}
