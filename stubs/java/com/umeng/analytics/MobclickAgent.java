// Stand-in for the Umeng analytics SDK (not served by a registry): takes the settings the app makes and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void enableEncrypt(boolean enable) {
    }

    public static void setSessionContinueMillis(long millis) {
    }
}
