/*
 * Delivers contactless APDU results to an RfCardListener. Result 0 forwards the request code
 * (default -1) and the response bytes (null if absent); any other result, -1 included, goes to
 * onError with ERROR_APDU.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RfApduReceiver extends BroadcastReceiver {

    private final RfCardListener listener;

    RfApduReceiver(RfCardListener rfCardListener) {
        listener = rfCardListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int result = intent.getIntExtra("result", -1);

        if (result == 0) {
            listener.onApduResponse(intent.getIntExtra("requestCode", -1),
                    intent.getByteArrayExtra("apduResp"));
        } else {
            listener.onError(result, RfCardListener.ERROR_APDU);
        }
    }

}
