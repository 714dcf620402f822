// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a failed device call that the caller must handle.
package com.newland.mtype;

public class DeviceException extends Exception {

    private final int code;

    public DeviceException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public DeviceException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
