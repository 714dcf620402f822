// Stand-in for the PAX GL comm helper library (a USB device link, served by no registry): a failed link call.
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String msg) {
        super(msg);
    }
}
