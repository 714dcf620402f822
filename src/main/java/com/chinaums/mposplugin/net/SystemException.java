package com.chinaums.mposplugin.net;

/**
 * Checked exception that pairs its message with a separate error code. The code is set only
 * through the constructors and read through getErrorCode.
 */
public class SystemException extends Exception {

    /**
     * Kept apart from the message so callers can branch on the code and show the text.
     */
    private String errorCode;

    public SystemException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SystemException(String errorCode, String message, Throwable e) {
        super(message, e);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
