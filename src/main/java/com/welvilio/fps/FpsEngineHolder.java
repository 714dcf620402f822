/*
 * Holds the singleton, built on first getInstance when this class loads.
 */
package com.welvilio.fps;

final class FpsEngineHolder {
    static final FpsEngine instance = new FpsEngine((byte) 0);

    private FpsEngineHolder() {
    }
}
