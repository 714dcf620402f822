/*
 * Declares a callback that receives a CrashEvent for each native crash reported.
 */
package com.welvilio.agent.android.engine.crash;

import com.welvilio.crash.CrashEvent;

public interface NativeCrashListener {
    void onNativeCrash(CrashEvent crash);
}
