// Stand-in for the Umeng analytics SDK (not served by a registry): keeps the settings the app makes, sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    static EScenarioType scenarioType;
    static boolean encrypt;
    static long sessionContinueMillis;

    public static void setScenarioType(Context context, EScenarioType type) {
        scenarioType = type;
    }

    public static void enableEncrypt(boolean enable) {
        encrypt = enable;
    }

    public static void setSessionContinueMillis(long millis) {
        sessionContinueMillis = millis;
    }
}
