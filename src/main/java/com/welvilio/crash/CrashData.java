package com.welvilio.crash;

/**
 * A Java crash reported to CrashDataListener.
 */
public final class CrashData {
}
