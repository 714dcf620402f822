/*
 * Declares an empty package-private final class with no members.
 */
package com.welvilio.agent.android.engine.crash;

final class NativeCrashStub {
}
