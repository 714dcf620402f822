/*
 * One pure mapping from a raw code to an error id, with the fallback supplied by the caller.
 */
package com.welvilio.error;

/**
 * Turns raw result codes into the error ids of the results.
 */
public final class ErrorCodes {

    private ErrorCodes() {
    }

    /**
     * 0 stays 0 (no error) and HTTP error statuses (400 to 599) stay as they are; any other code
     * gives the default id of its kind.
     */
    public static int toErrorId(int code, int defaultId) {
        if (code == 0) {
            return 0;
        }
        // 404 stays 404, while 302 or -1 gives defaultId.
        if (code >= 400 && code < 600) {
            return code;
        }
        return defaultId;
    }
}
