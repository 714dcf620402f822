/*
 * Wraps android.os.Handler without changing its behaviour: every constructor and override here
 * simply delegates to the superclass. It adds only integer result codes, where zero means success
 * and each negative value names a kind of failure.
 */
package com.dorsaza.robert.comm.link;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CommHandler extends Handler {

    /**
     * Result codes.
     */
    public final static int RESULT_SUCCESS     =  0;
    public final static int RESULT_FAILED      = -1;
    public final static int RESULT_ERROR_PARAM = -2;
    public final static int RESULT_ERROR_CHECK = -3;
    public final static int RESULT_ERROR_LENGTH = -4;

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so it must be
     * called on a thread that has one.
     */
    public CommHandler() {
        super();
    }

    public CommHandler(Callback callback) {
        super(callback);
    }

    public CommHandler(Looper looper) {
        super(looper);
    }

    public CommHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
