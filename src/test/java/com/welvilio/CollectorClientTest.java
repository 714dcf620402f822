/*
 * Checks the agent against a local collector whose settings the tests change. In the first test, a
 * configuration answer turns network capture off and moves the data address. That answer must
 * reach SdkConfig and the stored preferences and keep network results out of the next upload. In
 * the second, a refused upload must keep its event for the next accepted one. Both tests share the
 * collector, so the first restores its settings in finally.
 */
package com.welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import collector.CollectorServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.Agent;
import com.welvilio.custom.UserCustomService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Collector;
import testsupport.Gateway;

/** The collector's configuration answer rules the agent; what the collector does not take is sent again. */
@RunWith(RobolectricTestRunner.class)
public class CollectorClientTest {

    /**
     * Collector server started once for the class, used to change its settings and to refuse
     * uploads.
     */
    private static CollectorServer collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = Collector.start();
    }

    @AfterClass
    public static void stopCollector() {
        Collector.stop();
    }

    @Test
    public void configWithNetworkCaptureOffLeavesNetResultsOutOfTheNextUpload() throws Exception {
        String dataServer = "http://127.0.0.1:18470/upload/v2/";
        collector.getSettings().setProperty("config.mOpenNet", "false");
        collector.getSettings().setProperty("config.mDataServerAddress", dataServer);
        try {
            // the app's next start asks the collector again
            Application app = RuntimeEnvironment.getApplication();
            Agent.start(app);
            // Net reporting turning off shows the new configuration answer was applied.
            Gateway.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !SdkConfig.getInstance().isNetReportEnabled();
                }
            });
            // The answer is stored as well: configResponseNet must read false even though true is
            // the default when the key is missing.
            assertFalse(app.getSharedPreferences("configuration", 0).getBoolean("configResponseNet", true));
            assertEquals(dataServer, SdkConfig.getUploadUrl());
            // A hooked connection is reported after capture is off, so the empty mNetResults below
            // shows it was dropped rather than never seen.
            Collector.hookReports(18080, "GET /dhjt/ HTTP/1.1\r\nHost: 127.0.0.1:18080\r\n\r\n", "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
            UserCustomService.trackEvent("scan", "scan a waybill");

            JsonObject upload = Collector.nextUpload();
            assertEquals(1, upload.getAsJsonArray("mSessionEvents").size());
            assertEquals(0, upload.getAsJsonArray("mNetResults").size());
        } finally {
            collector.getSettings().setProperty("config.mOpenNet", "true");
            collector.getSettings().setProperty("config.mDataServerAddress", "http://127.0.0.1:18470/upload/");
        }
    }

    @Test
    public void dataOfARefusedUploadStaysForTheNextTry() throws Exception {
        UserCustomService.trackEvent("sign", "sign for a parcel");
        // Only the next upload is refused, and the refused count read after this is the baseline.
        collector.refuseUploads(1);
        final int refused = collector.getRefused();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves simulated time a minute forward so scheduled uploads come due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                return collector.getRefused() > refused;
            }
        });
        // The accepted upload must still lead with the event tracked before the refusal.
        JsonObject upload = Collector.nextUpload();
        JsonElement event = upload.getAsJsonArray("mSessionEvents").get(0);
        assertEquals("sign", event.getAsJsonObject().get("mEventId").getAsString());
    }
}
