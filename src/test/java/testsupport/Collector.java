/*
 * Wraps one static CollectorServer. nextUpload advances the app's clock until the upload count
 * grows and returns the newest upload. hookReports feeds synthetic socket events straight into
 * NetDataCollector and then waits until the agent's records show that connection closed. start
 * must have run before nextUpload, which reads server without a null check.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import collector.CollectorServer;

import com.google.gson.JsonObject;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.netcollect.NetDataCollector;
import com.welvilio.netcollect.NetDataHandler;
import com.welvilio.stream.TrafficRecord;
import com.welvilio.tcp.TcpConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the monitoring agent's collector stand-in in this JVM and waits on the agent's uploads. */
public class Collector {

    private static CollectorServer server;
    /**
     * Each hookReports call takes a new local port, so its wait matches only its own connection;
     * the counter is never reset between tests.
     */
    private static int nextPort = 42000;

    /** A fresh collector (settings from stubs/collector) on the port that app.properties names. */
    public static synchronized CollectorServer start() throws Exception {
        // Stopping first means a second start never leaves an earlier server running.
        stop();
        server = new CollectorServer(new File("stubs/collector")).start(18470);
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Lets the app's clock run (in steps of a minute) until the collector has accepted one more upload. */
    public static JsonObject nextUpload() throws Exception {
        // The count is taken before waiting; for example, with 2 uploads before, the wait ends at
        // 3 or more and the last one is returned.
        final int before = server.getUploads().size();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check moves the app clock one simulated minute; with 20 ms real sleeps
                // inside a ten-second limit, that allows roughly 500 minutes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                return server.getUploads().size() > before;
            }
        });
        List<JsonObject> uploads = server.getUploads();
        return uploads.get(uploads.size() - 1);
    }

    /** Reports an HTTP exchange on a new connection to 127.0.0.1:port as the native socket hook does. */
    public static void hookReports(int port, String request, String response) throws Exception {
        final int local = nextPort++;
        // Microseconds: uptime 5000 ms gives 5,001,000 µs, and the four events follow 1000 µs
        // apart.
        long us = SystemClock.uptimeMillis() * 1000 + 1000;
        event(2, local, port, us, null);
        // ISO-8859-1 maps each char below 256 to exactly one byte, so the bytes match the string
        // one to one.
        event(5, local, port, us + 1000, request.getBytes(StandardCharsets.ISO_8859_1));
        event(7, local, port, us + 2000, response.getBytes(StandardCharsets.ISO_8859_1));
        event(9, local, port, us + 3000, null);
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (TrafficRecord record : NetDataHandler.getInstance().getRecords()) {
                    if (record instanceof TcpConnection && ((TcpConnection) record).getLocalPort() == local) {
                        // Matched by local port, then the result is whether that connection has
                        // closed; a port not yet recorded keeps the wait going.
                        return ((TcpConnection) record).isClosed();
                    }
                }
                return false;
            }
        });
    }

    private static void event(int type, int local, int port, long us, byte[] content) {
        // For example, 5,001,000 µs splits into 5 seconds and 1000 µs; the second timestamp passed
        // is 500 µs later in the microsecond field.
        int sec = (int) (us / 1000000);
        int usec = (int) (us % 1000000);
        NetDataCollector.handleSocketEvent(new SocketEventData(sec, usec, sec, usec + 500, 1, 2, local, 0, type,
                "127.0.0.1", port, "127.0.0.1", local, content));
    }
}
