/*
 * Reports card insertion to an IccListener and handles gas cards separately: a gas card is always
 * delivered through onCardIn with its details in a Hashtable, whatever the result code. Any other
 * card reaches onCardIn with an empty table only on result 0; otherwise it goes to onError with
 * ERROR_CARD_IN.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

class IccCardInReceiver extends BroadcastReceiver {

    final IccListener listener;

    IccCardInReceiver(IccListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int onInout_result = intent.getIntExtra("result", -1);
        String UserCardType;
        boolean isGasCard = false;

        if (intent.hasExtra("userCardType")) {
            UserCardType = intent.getStringExtra("userCardType");
            if (UserCardType != null && UserCardType.equals("gas")) {
                isGasCard = true;
            }
        } else {
            // This placeholder never reaches a table, because only the gas path stores
            // userCardType.
            UserCardType = " ";
        }

        if (isGasCard == true) {
            Hashtable hash = new Hashtable();
            hash.put("userCardType", UserCardType);
            hash.put("operateType", intent.getStringExtra("operateType"));
            // The slot defaults to IC1 when absent. The result is stored boxed, so a failed gas
            // read still carries its code.
            hash.put("cardPlot", intent.hasExtra("cardPlot") ? intent.getStringExtra("cardPlot") : "IC1");
            hash.put("result", onInout_result);
            listener.onCardIn(hash);
        } else if (onInout_result == 0) {
            Hashtable hash = new Hashtable();
            listener.onCardIn(hash);
        }
        else {
            listener.onError(onInout_result, IccListener.ERROR_CARD_IN);
        }
    }

}
