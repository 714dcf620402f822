/*
 * Passes the printer finish broadcast's result extra to PrinterListener.onFinish, using -1 when
 * the extra is missing.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PrinterReceiver extends BroadcastReceiver {

    final PrinterListener listener;

    PrinterReceiver(PrinterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onFinish(intent.getIntExtra("result", -1));
    }

}
