/*
 * Runs the app's start and login screens under Robolectric with the agent attached, then checks
 * what reaches the collector. The collector runs for the whole class, while the gateway is started
 * and stopped around each test. The test moves through the activities by hand in Android's order:
 * pause the old one, set up the new one, stop the old one. It feeds the hook reports the agent
 * would receive and waits for the login page's user track. It then reads one upload to check page
 * timing, the user track and the captured login request, and that the agent's own upload traffic
 * is left out of the network results.
 */
package com.welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.chinaums.commondhjt.utils.KeyUtil;
import com.chinaums.dhjt.StartPageActivity;
import com.chinaums.dhjt.activity.LoginActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.business.entity.UserTrackBean;
import com.welvilio.httpcache.HttpReqCache;
import com.welvilio.interact.InteractiveService;
import com.welvilio.usertrack.UserTrackService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.App;
import testsupport.Collector;
import testsupport.Gateway;

/** The agent starts with the app, records the login screen and the login request and delivers them to the collector. */
@RunWith(RobolectricTestRunner.class)
public class AgentStartTest {

    private static final String LOGIN = LoginActivity.class.getName();
    /**
     * Login request URL, expected both in the native request list and as the mRequestUrl of a
     * network result.
     */
    private static final String FRONT = "http://127.0.0.1:18080/expy_mobile_agent/FrontService";

    @BeforeClass
    public static void startCollector() throws Exception {
        Collector.start();
    }

    @AfterClass
    public static void stopCollector() {
        Collector.stop();
    }

    @Before
    public void setUp() throws Exception {
        Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    @Test
    public void loginScreenTimingAndLoginRequestArriveAtTheCollector() throws Exception {
        // The agent must be a real implementation, set up for the dhjt channel with the default
        // upload address, before anything is recorded.
        assertFalse(Agent.isNullAgentImpl());
        assertEquals("dhjt", SdkConfig.getInstance().getChannelId(RuntimeEnvironment.getApplication()));
        assertEquals("http://127.0.0.1:18470/upload/", SdkConfig.getUploadUrl());

        // Clearing the token lets the later wait tell when startup has set it again.
        KeyUtil.TOKEN = null;
        Gateway.grantPermissions();
        ActivityController<StartPageActivity> start = Robolectric.buildActivity(StartPageActivity.class).setup();
        // Four simulated seconds let the start page's posted work run before privacy is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        App.acceptPrivacy();
        // The login activity is built from the intent the start page launched, so whatever that
        // intent carries reaches it.
        Intent toLogin = shadowOf(start.get()).getNextStartedActivity();
        start.pause();
        final ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        start.stop();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return KeyUtil.TOKEN != null;
            }
        });
        // Empties the request cache of URLs recorded during startup, passing a snapshot list of
        // them.
        HttpReqCache.getInstance().removeUrls(new ArrayList<String>(HttpReqCache.getInstance().getUrls()));

        App.typeLogin(login.get(), "10001", "123456");
        // The login screen finishing marks a completed login.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get().isFinishing();
            }
        });
        assertTrue(InteractiveService.getNativeRequestUrls().contains(FRONT));
        // the login's connection and one of the agent's own uploads, as the native socket hook reports them
        Collector.hookReports(18080, "POST /expy_mobile_agent/FrontService HTTP/1.1\r\nHost: 127.0.0.1:18080\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
        // This report targets the collector's upload port; the loop at the end requires that no
        // network result carries that port.
        Collector.hookReports(18470, "POST /upload/?token=dhjt-apm-token HTTP/1.1\r\nHost: 127.0.0.1:18470\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
        // One simulated second keeps the login screen shown long enough for the duration check
        // below to see at least 1,000,000 µs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent toMain = shadowOf(login.get()).getNextStartedActivity();
        login.pause();
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        login.stop();
        // Waits until the login screen's user track is recorded before asking for an upload.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (UserTrackBean track : UserTrackService.getRecentTrackBeans()) {
                    if (LOGIN.equals(track.mActivityName)) {
                        return true;
                    }
                }
                return false;
            }
        });

        // The next upload must carry the login page's result, its user track and its request; find
        // fails the test if any of them is missing.
        JsonObject upload = Collector.nextUpload();
        JsonObject page = find(upload, "mActivityResults", "mActivityName", LOGIN);
        assertTrue(page.get("mLaunchTimeUs").getAsLong() > 0);
        assertTrue("shown at least the second before the pause",
                page.get("mEndTimeUs").getAsLong() - page.get("mStartTimeUs").getAsLong() >= 1000000);
        find(upload, "mUserTracks", "mActivityName", LOGIN);
        JsonObject request = find(upload, "mNetResults", "mRequestUrl", FRONT);
        // The captured login request keeps the target port given in the hook report.
        assertEquals(18080, request.get("mTargetPort").getAsInt());
        for (JsonElement result : upload.getAsJsonArray("mNetResults")) {
            assertFalse("the agent's own upload", result.getAsJsonObject().get("mTargetPort").getAsInt() == 18470);
        }
    }

    /**
     * Returns the first object in the named array whose field, read as a string, equals value.
     * Items without the field are skipped, and no match throws an AssertionError quoting the whole
     * upload.
     */
    private static JsonObject find(JsonObject upload, String list, String field, String value) {
        for (JsonElement item : upload.getAsJsonArray(list)) {
            if (item.getAsJsonObject().has(field) && value.equals(item.getAsJsonObject().get(field).getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + field + " " + value + " in " + list + " of " + upload);
    }
}
