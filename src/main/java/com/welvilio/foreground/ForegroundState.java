/*
 * The two states AppStateMonitor computes and reports to its listeners.
 */
package com.welvilio.foreground;

public enum ForegroundState {
    IN_FOREGROUND, NOT_IN_FOREGROUND
}
