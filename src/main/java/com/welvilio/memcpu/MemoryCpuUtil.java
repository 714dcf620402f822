/*
 * Declares an empty package-private final class with no members.
 */
package com.welvilio.memcpu;

final class MemoryCpuUtil {
}
