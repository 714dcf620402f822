/*
 * Holds the singleton, built on first getInstance when this class loads.
 */
package com.welvilio.memcpu;

final class MemoryCpuEngineHolder {
    static final MemoryCpuEngine instance = new MemoryCpuEngine((byte) 0);

    private MemoryCpuEngineHolder() {
    }
}
