/*
 * Declares a callback that receives one CrashData object per invocation.
 */
package com.welvilio.agent.android.engine.crash;

import com.welvilio.crash.CrashData;

public interface CrashDataListener {
    void onCrashData(CrashData crashData);
}
