/*
 * Holds the singleton, built on first getInstance when this class loads.
 */
package com.welvilio.methodtrace;

final class MethodTracerHolder {
    static final MethodTracer instance = new MethodTracer((byte) 0);

    private MethodTracerHolder() {
    }
}
