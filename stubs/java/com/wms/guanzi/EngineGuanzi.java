// Stand-in for the banknote-serial (guanzi) recognition SDK, which no registry serves.
package com.wms.guanzi;

import android.content.Context;

public class EngineGuanzi {
    private static Context context;
    private static String appId;

    public static void init(Context context, String appId) {
        EngineGuanzi.context = context.getApplicationContext();
        EngineGuanzi.appId = appId;
    }
}
