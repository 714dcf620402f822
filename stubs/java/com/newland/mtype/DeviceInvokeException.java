// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the reader answered a command with an error code.
package com.newland.mtype;

public class DeviceInvokeException extends DeviceRTException {

    private final String nativeCode;

    public DeviceInvokeException(String nativeCode, String msg) {
        super(-1, msg + " nativeCode:" + nativeCode);
        this.nativeCode = nativeCode;
    }

    public String getNativeCode() {
        return nativeCode;
    }
}
