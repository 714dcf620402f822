/*
 * Routes PIN pad broadcasts by their state extra. STATE_SUCCESS delivers the extras to
 * onInputting, STATE_ERROR passes the error extra to onError, and STATE_CANCEL calls onStateDone.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PinpadReceiver extends BroadcastReceiver {

    final PinpadListener listener;

    PinpadReceiver(PinpadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra("state", -1);

        switch (state) {
            case PinpadListener.STATE_ERROR:
                listener.onError(intent.getIntExtra("error", -1));
                return;
            case PinpadListener.STATE_SUCCESS:
                listener.onInputting(intent.getExtras());
                return;
            case PinpadListener.STATE_CANCEL:
                listener.onStateDone();
                return;
            // Every other state, including STATE_TIMEOUT and -1 for a missing state, produces no
            // callback.
            default:
                break;
        }
    }

}
