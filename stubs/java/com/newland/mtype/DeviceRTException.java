// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a failed device call.
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {

    private final int code;

    public DeviceRTException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public DeviceRTException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
