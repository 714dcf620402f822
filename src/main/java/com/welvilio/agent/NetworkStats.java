/*
 * Reports a cached TCP connect time to a configured address and refreshes it in the background, so
 * getValue never blocks on the network. getValue checks the interval, stamps lastPingMs and starts
 * a thread that runs ping. ping writes value, and later getValue calls return it.
 */
package com.welvilio.agent;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * The TCP-ping time to the collector's ping address (from the collector's configuration), in
 * milliseconds: measured on its own thread at most once per ping interval, 0 until measured.
 */
public final class NetworkStats {

    private volatile long value;
    private volatile long lastPingMs;

    /**
     * The last measured time; starts a new measurement when the interval has passed.
     */
    public final long getValue() {
        long now = System.currentTimeMillis();
        if (now - lastPingMs >= SdkConfig.getInstance().getPingIntervalMs()) {
            // Stamped before the thread starts, so calls made while a measurement is running do
            // not start another.
            lastPingMs = now;
            final String url = SdkConfig.getTcpingUrl();
            if (url != null && url.length() > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ping(url);
                    }
                }, "BR_tcping").start();
            }
        }
        return value;
    }

    private void ping(String url) {
        Socket socket = new Socket();
        try {
            URI uri = URI.create(url);
            int port = uri.getPort() > 0 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
            long start = System.currentTimeMillis();
            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            value = System.currentTimeMillis() - start;
        } catch (Exception e) {
            // A failed or timed-out connect resets the reported time to 0.
            value = 0;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
