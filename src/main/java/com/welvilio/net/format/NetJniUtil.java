/*
 * Binds the Java calls of the native hook library: the static block loads it once when the class
 * is initialized, an instance then installs the hooks and later turns capture off, and the
 * remaining natives query version and CNAME data.
 */
package com.welvilio.net.format;

import android.content.Context;

import com.welvilio.logging.AgentLogger;

/**
 * The Java side of the native socket and DNS hook library "netjni". The hook reports each DNS
 * lookup and socket call to NetDataCollector.handleDnsEvent / handleSocketEvent. A native method
 * the library does not bind throws UnsatisfiedLinkError, which its callers handle.
 */
public final class NetJniUtil {

    static {
        try {
            // Catching Throwable keeps a missing or unloadable library from failing class
            // initialization; the failure is only logged.
            System.loadLibrary("netjni");
        } catch (Throwable t) {
            AgentLogger.getLogger().error("load netjni", t);
        }
    }

    private final boolean ptrace;

    public NetJniUtil(boolean ptrace) {
        this.ptrace = ptrace;
    }

    /**
     * Installs the hooks; 0 when they are in place.
     */
    public native int DB559E062E10D35448AC161EE6542097(Context context, int mode);

    public native int DB559E062E10D35448AC161EE6542097(Context context);

    /**
     * Called when capture is turned off.
     */
    public native void A73B6E14A665E8A0757D352AB7D5CD06();

    public native void clearDnsMsg();

    public native void clearSocketMsg();

    public native String getSoVersion();

    /**
     * The CNAME chain of a host, "#"-separated.
     */
    public native String getDNSCNAME(String host);
}
