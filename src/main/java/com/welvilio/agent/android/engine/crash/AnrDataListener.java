/*
 * Declares a callback that receives one AnrData object per invocation.
 */
package com.welvilio.agent.android.engine.crash;

import com.welvilio.crash.AnrData;

public interface AnrDataListener {
    void onAnrData(AnrData anrData);
}
