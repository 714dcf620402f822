/*
 * Forwards TRIM_MEMORY_UI_HIDDEN, the trim level the system sends when all of the app's UI has
 * become hidden, to AppStateMonitor as an immediate not-visible event. Configuration changes,
 * low-memory callbacks and other trim levels are ignored.
 */
package com.welvilio.foreground;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

final class MemoryTrimCallbacks implements ComponentCallbacks2 {

    MemoryTrimCallbacks() {
    }

    @Override
    public final void onConfigurationChanged(Configuration paramConfiguration) {
    }

    @Override
    public final void onLowMemory() {
    }

    @Override
    public final void onTrimMemory(int paramInt) {
        if (paramInt == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            AppStateMonitor.getInstance().onActivityNotVisible(AppStateMonitor.TRIM_MEMORY_UI_HIDDEN_KEY);
        }
    }
}
