package com.welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.chinaums.commondhjt.utils.KeyUtil;
import com.chinaums.dhjt.StartPageActivity;
import com.chinaums.dhjt.activity.LoginActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.welvilio.activity.ViewService;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.android.business.entity.UserTrackBean;
import com.welvilio.httpcache.HttpReqCache;
import com.welvilio.interact.InteractiveService;
import com.welvilio.usertrack.UserTrackService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.App;
import testsupport.Gateway;

/** The agent starts with the app and records the login screen and the login request. */
@RunWith(RobolectricTestRunner.class)
public class AgentStartTest {

    private static final String LOGIN = LoginActivity.class.getName();

    @Before
    public void setUp() throws Exception {
        Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    @Test
    public void loginScreenTimingAndLoginRequestAreRecorded() throws Exception {
        assertFalse(Agent.isNullAgentImpl());
        assertEquals("dhjt", SdkConfig.getInstance().getChannelId(RuntimeEnvironment.getApplication()));
        assertEquals("http://127.0.0.1:18470/upload/", SdkConfig.getInstance().getDataServerUrl());
        ViewService.getActivityList();

        KeyUtil.TOKEN = null;
        Gateway.grantPermissions();
        ActivityController<StartPageActivity> start = Robolectric.buildActivity(StartPageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        App.acceptPrivacy();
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
        HttpReqCache.getInstance().removeUrls(new ArrayList<String>(HttpReqCache.getInstance().getUrls()));

        App.typeLogin(login.get(), "10001", "123456");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get().isFinishing();
            }
        });
        assertTrue(InteractiveService.getNativeRequestUrls().contains("http://127.0.0.1:18080/expy_mobile_agent/FrontService"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent toMain = shadowOf(login.get()).getNextStartedActivity();
        login.pause();
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        login.stop();

        final List<ActivityResultBean> pages = new ArrayList<ActivityResultBean>();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pages.addAll(ViewService.getActivityList());
                return page(pages) != null;
            }
        });
        ActivityResultBean page = page(pages);
        assertTrue(page.mLaunchTimeUs > 0);
        assertTrue("shown at least the second before the pause", page.mEndTimeUs - page.mStartTimeUs >= 1000000);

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
    }

    private static ActivityResultBean page(List<ActivityResultBean> pages) {
        for (ActivityResultBean page : pages) {
            if (LOGIN.equals(page.mActivityName) && page.mEndTimeUs > 0) {
                return page;
            }
        }
        return null;
    }
}
