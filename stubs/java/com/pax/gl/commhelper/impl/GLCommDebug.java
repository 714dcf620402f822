// Stand-in for the PAX GL comm helper library (a USB device link, served by no registry): its debug level.
package com.pax.gl.commhelper.impl;

public class GLCommDebug {

    public enum EDebugLevel {
        DEBUG_LEVEL_NONE, DEBUG_LEVEL_ALL
    }

    static EDebugLevel level = EDebugLevel.DEBUG_LEVEL_NONE;

    /**
     * Only stores the level here; nothing in this stub reads it, while the library sets its debug
     * logging by it.
     */
    public static void setDebugLevel(EDebugLevel debugLevel) {
        level = debugLevel;
    }
}
