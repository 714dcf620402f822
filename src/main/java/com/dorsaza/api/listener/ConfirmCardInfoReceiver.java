/*
 * Forwards each confirm-card-info broadcast to the owning EmvL2Listener, handing over the intent's
 * extras bundle unchanged, which is null when the broadcast carried no extras.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConfirmCardInfoReceiver extends BroadcastReceiver {

    final EmvL2Listener listener;

    ConfirmCardInfoReceiver(EmvL2Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onConfirmCardInfo(intent.getExtras());
    }

}
