/*
 * Turns the EMV finish broadcast into one of EmvL2Listener's typed callbacks by switching on the
 * integer result extra. Most codes map straight to a callback. One code gathers query results into
 * a Hashtable for onTransactionResult instead. Every path ends in exactly one listener call, and
 * unlisted codes reach onOtherEvent with the original intent.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Hashtable;

class EmvFinishReceiver extends BroadcastReceiver {

    final EmvL2Listener listener;

    EmvFinishReceiver(EmvL2Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing result extra yields -1, which matches no case and so goes to onOtherEvent.
        int result = intent.getIntExtra("result", -1);

        switch (result) {
            // This code shows a toast and then reports onNoCard; the other code in this group
            // reports onNoCard alone.
            case 65286:
                Toast.makeText(context, "不支持纯电子现金卡！", Toast.LENGTH_SHORT).show();
                // falls through to the no-card callback
            case 65297:
                listener.onNoCard();
                return;
            case 2:
            // Both codes share onDataReady, so the listener gets the raw intent and must read the
            // result extra itself to tell them apart.
            case 64257:
                listener.onDataReady(intent);
                return;
            case 64260:
                listener.onFinish(intent);
                return;
            case 65281:
                listener.onSelectionCancelled();
                return;
            case 65025:
                Hashtable hashtable = new Hashtable();
                String transactionsType = intent.getStringExtra("transactionsType");
                // Only the string "1" selects the balance path. Any other value, including a
                // missing extra (null), selects the transactions path.
                if ("1".equals(transactionsType)) {
                    // All four balance fields must be present and non-null, checked in this order.
                    // Only then is the table delivered, and it always holds all four entries.
                    if (intent.hasExtra("PAN")
                            && null != intent.getStringExtra("PAN")) {
                        hashtable.put("PAN", intent.getStringExtra("PAN"));
                        if (intent.hasExtra("SingleLimit")
                                && null != intent.getStringExtra("SingleLimit")) {
                            hashtable.put("SingleLimit",
                                    intent.getStringExtra("SingleLimit"));
                            if (intent.hasExtra("CLoadLimit")
                                    && null != intent.getStringExtra("CLoadLimit")) {
                                hashtable.put("CLoadLimit",
                                        intent.getStringExtra("CLoadLimit"));
                                if (intent.hasExtra("Balance")
                                        && null != intent.getStringExtra("Balance")) {
                                    hashtable.put("Balance",
                                            intent.getStringExtra("Balance"));
                                    listener.onTransactionResult(hashtable);
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    if (intent.hasExtra("Transactions")
                            && null != intent.getSerializableExtra("Transactions")) {
                        hashtable.put("Transactions", intent.getSerializableExtra(
                                "Transactions"));
                        listener.onTransactionResult(hashtable);
                        return;
                    }
                }
                // incomplete query result is reported as an ordinary event
                listener.onOtherEvent(result, intent);
                return;
            default:
                listener.onOtherEvent(result, intent);
        }
    }

}
