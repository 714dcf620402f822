/*
 * Hands application-selection broadcasts to EmvL2Listener.onCandidateApps: the candidateAppInfo
 * string list, null if absent, and the isFirstTime flag, false if absent.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SelectApplicationReceiver extends BroadcastReceiver {

    final EmvL2Listener listener;

    SelectApplicationReceiver(EmvL2Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onCandidateApps(
                intent.getStringArrayListExtra("candidateAppInfo")
                , intent.getBooleanExtra("isFirstTime", false));
    }

}
