package com.welvilio.crash;

/**
 * A native crash reported to NativeCrashListener.
 */
public final class CrashEvent {
}
