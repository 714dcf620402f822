/*
 * Splits each magnetic card broadcast on its result extra. A value of 0 passes all extras to
 * onCardData; any other value, including -1 for a missing extra, goes to onError as the error
 * type.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MagCardReceiver extends BroadcastReceiver {

    final MagCardListener listener;

    MagCardReceiver(MagCardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int result = intent.getIntExtra("result", -1);

        if (result == 0) {
            listener.onCardData(intent.getExtras());
        } else {
            listener.onError(result);
        }
    }

}
