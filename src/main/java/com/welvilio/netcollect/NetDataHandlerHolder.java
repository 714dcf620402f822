/*
 * Lazy holder: the JVM builds INSTANCE once, when this class is first initialized.
 */
package com.welvilio.netcollect;

/**
 * The process-wide NetDataHandler, created with its handler thread when first used.
 */
final class NetDataHandlerHolder {

    static final NetDataHandler INSTANCE = new NetDataHandler('\0');

    private NetDataHandlerHolder() {
    }
}
