// Stand-in for the Getui push SDK's connection owner (the SDK is not served by a registry; there is no push server):
// the members its message callback uses. It keeps the messages handed to it and posts events on the main thread.
package com.igexin.net.callback;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

class HexUtils {
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<PushMessage> received = new ArrayList<PushMessage>();

    static void access$32800(HexUtils owner, PushMessage message) {
        owner.received.add(message);
    }

    void handleError() {
        // No push connection to drop.
    }
}
