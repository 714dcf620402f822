// Stand-in for the Getui push SDK (not served by a registry): records initialisation and the bound alias, no push server.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager instance = new PushManager();

    private boolean initialized;
    private String alias;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        initialized = true;
    }

    public boolean bindAlias(Context context, String alias) {
        if (!initialized) {
            return false;
        }
        this.alias = alias;
        return true;
    }
}
