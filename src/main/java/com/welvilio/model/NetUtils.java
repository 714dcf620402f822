/*
 * Stateless checks on the addresses and host names the collector sees.
 */
package com.welvilio.model;

import java.util.regex.Pattern;

/**
 * Address checks of the net collector.
 */
public final class NetUtils {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private NetUtils() {
    }

    public static boolean isIpv4(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * Lookups of the local host are not network traffic.
     */
    public static boolean shouldIgnoreHost(String host) {
        // Null counts as ignorable; letter case and outer spaces are ignored, so " LocalHost " is
        // skipped.
        return host == null || "localhost".equalsIgnoreCase(host.trim());
    }
}
