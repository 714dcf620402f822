/*
 * Forwards PIN request broadcasts to EmvL2Listener.onPinRequest. A missing isOnlinePin extra is
 * read as false and a missing retryTimes as 0.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PinRequestReceiver extends BroadcastReceiver {

    final EmvL2Listener listener;

    PinRequestReceiver(EmvL2Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onPinRequest(
                intent.getBooleanExtra("isOnlinePin", false),
                intent.getIntExtra("retryTimes", 0));
    }

}
