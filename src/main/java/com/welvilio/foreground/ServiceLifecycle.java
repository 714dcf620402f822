/*
 * Callbacks that AppStateMonitor invokes on the main thread each time it delivers a foreground or
 * background change.
 */
package com.welvilio.foreground;

public interface ServiceLifecycle {
    void onEnterForeground();
    void onEnterBackground();
}
