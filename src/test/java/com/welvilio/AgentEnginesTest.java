/*
 * Checks two agent behaviours under Robolectric. The frame engine runs only when the stored lag
 * switch is on, and the foreground tracker reports background only after a page has stayed hidden
 * for the full delay. The frame test counts frames through a listener on the FpsEngine singleton;
 * tearDown detaches it and stops the engine so no state carries into other tests. Both tests move
 * time by idling the main looper.
 */
package com.welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welvilio.agent.android.Agent;
import com.welvilio.foreground.ActivityReporter;
import com.welvilio.foreground.ServiceLifecycle;
import com.welvilio.fps.FpsEngine;
import com.welvilio.fps.FpsListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import testsupport.Gateway;

/** The agent's engines follow SdkConfig's switches; the app turns background 30 s after its page hides. */
@RunWith(RobolectricTestRunner.class)
public class AgentEnginesTest {

    /**
     * Frames seen by counter since it was attached. It is atomic so the count read by the waiting
     * test is never a lost update.
     */
    private final AtomicInteger frames = new AtomicInteger();
    private final FpsListener counter = new FpsListener() {
        @Override
        public void onFrame(long nanos) {
            frames.incrementAndGet();
        }
    };

    @After
    public void tearDown() {
        FpsEngine.getInstance().removeListener(counter);
        FpsEngine.getInstance().stop();
    }

    /** Starts the agent again with the lag switch (the stored collector answer) and lets 200 ms of frames pass. */
    private void startWithLagSwitch(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the switch is stored before Agent.start runs.
        app.getSharedPreferences("configuration", 0).edit().putBoolean("configResponseLag", on).commit();
        Agent.start(app);
        // With the choreographer paused, frames arrive only as this idle moves the looper's clock,
        // so these 200 ms are what let frames appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void lagSwitchTurnsTheFrameEngineOffAndOn() throws Exception {
        // frames come when the looper's clock reaches them, as on a device
        ShadowChoreographer.setPaused(true);
        FpsEngine.getInstance().addListener(counter);
        startWithLagSwitch(false);
        // The real-time sleep gives other threads time to deliver frames; none may arrive while
        // the switch is off.
        Thread.sleep(200);
        assertEquals(0, frames.get());

        // Starting again with the switch on must bring frames: the wait ends once at least one is
        // counted, or it fails.
        startWithLagSwitch(true);
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return frames.get() > 0;
            }
        });
    }

    @Test
    public void hiddenPageTurnsTheAppBackgroundAfterThirtySeconds() {
        final List<String> changes = new ArrayList<String>();
        ServiceLifecycle listener = new ServiceLifecycle() {
            @Override
            public void onEnterForeground() {
                changes.add("foreground");
            }

            @Override
            public void onEnterBackground() {
                changes.add("background");
            }
        };
        // ActivityReporter is static, so the listener is removed in finally even when an assertion
        // fails.
        ActivityReporter.addListener(listener);
        try {
            ActivityReporter.activityVisible("Page");
            // Idling lets the visibility change be processed before the page is hidden.
            shadowOf(Looper.getMainLooper()).idle();
            ActivityReporter.activityHidden("Page");
            // At 29 s after hiding, the app is still in the foreground. Two seconds more (31 s in
            // all) passes the delay and brings the background change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertFalse(ActivityReporter.isInBackground());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(ActivityReporter.isInBackground());
            assertEquals("background", changes.get(changes.size() - 1));

            // another page shown within the 30 s keeps the app in the foreground
            ActivityReporter.activityVisible("Page");
            shadowOf(Looper.getMainLooper()).idle();
            ActivityReporter.activityHidden("Page");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Other becomes visible 10 s after Page was hidden, inside the delay, so the pending
            // background change must not fire even 40 s later.
            ActivityReporter.activityVisible("Other");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            assertFalse(ActivityReporter.isInBackground());
            assertEquals("foreground", changes.get(changes.size() - 1));
        } finally {
            ActivityReporter.removeListener(listener);
        }
    }
}
