/*
 * Declares an empty package-private final class with no members.
 */
package com.welvilio.methodtrace;

final class MethodTracerUtil {
}
