/*
 * Package-private engine whose constructor takes a marker byte and does no work.
 */
package com.welvilio.agent.android.engine.crash;

/**
 * The native crash engine; its native library is not part of this build.
 */
final class NativeCrashEngine {

    NativeCrashEngine(byte marker) {
    }
}
