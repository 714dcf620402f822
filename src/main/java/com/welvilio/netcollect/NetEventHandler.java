/*
 * Message dispatcher that hands each posted hook event to the owning NetDataHandler, chosen by its
 * what code, on the looper's thread.
 */
package com.welvilio.netcollect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the hook's events on the net handler thread: what 0 is a DNS event, 1 a socket event.
 */
final class NetEventHandler extends Handler {

    private final NetDataHandler owner;

    NetEventHandler(NetDataHandler owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0) {
            owner.handleDnsData(msg.obj);
        } else if (msg.what == 1) {
            // Any other what value is dropped silently.
            owner.handleSocketData(msg.obj);
        }
    }
}
