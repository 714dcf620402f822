// Stand-in for the Getui push SDK (not served by a registry): an alias binds once the service is initialised; no push server.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager instance = new PushManager();

    private boolean initialized;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean bindAlias(Context context, String alias) {
        // No request goes out here, whereas Getui delivers the bind result later, asynchronously.
        return initialized;
    }
}
