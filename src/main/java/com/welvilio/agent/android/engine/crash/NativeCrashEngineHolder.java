/*
 * Holds one NativeCrashEngine, created when the class first initializes and shared through a
 * static field.
 */
package com.welvilio.agent.android.engine.crash;

final class NativeCrashEngineHolder {
    private NativeCrashEngineHolder() {

    }

    static final NativeCrashEngine instance = new NativeCrashEngine((byte) 0);
}
