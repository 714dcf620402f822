package com.welvilio.crash;

/**
 * An application-not-responding record reported to AnrDataListener.
 */
public final class AnrData {
}
