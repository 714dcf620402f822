// Stand-in for the Getui push SDK's push state: push is blocked until the push service is initialised.
package com.igexin.push.util;

import com.igexin.sdk.PushManager;

public class PushState {

    public static boolean isBlocked() {
        return !PushManager.getInstance().isInitialized();
    }
}
