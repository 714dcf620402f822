/*
 * Holds one static GatewayServer for the JVM, along with helpers that several tests share:
 * permission grants, waitFor, which pumps the main looper between checks, and awaitReport, built
 * on waitFor.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import gateway.GatewayServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Runs the gateway stand-in in this JVM for a test and waits on the app's asynchronous work. */
public class Gateway {

    /**
     * Granted to the application through its shadow; public so tests can read the same list.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.CALL_PHONE", "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH",
            "android.permission.CHANGE_WIFI_STATE", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE"};

    private static GatewayServer server;

    /** A fresh gateway (state from the data files) on the port that app.properties names. */
    public static synchronized GatewayServer start() throws Exception {
        // Stopping first means a second start never leaves an earlier server running.
        stop();
        server = new GatewayServer(new File("stubs/gateway")).start(18080);
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so the condition is always evaluated at least
            // once, even when the deadline has already passed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is ten real seconds; the message uses the condition's toString, which
            // for an anonymous Callable is its class name.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            // The real 20 ms sleep gives work on other threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    /** Waits until the log of what a callback reported holds n reports, and returns the n-th. */
    public static String awaitReport(final List<String> log, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return log.size() >= n;
            }
        });
        // n counts from 1: awaitReport(log, 1) waits for one entry and returns log.get(0).
        return log.get(n - 1);
    }
}
