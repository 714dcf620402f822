/*
 * JUnit rule that starts a PaymentFront on port 18461, using the key and data files under
 * stubs/front, before each test and stops it afterwards. await lets a test wait for a result that
 * a background request sets, while still running the tasks posted to the main looper.
 */
package com.chinaums.mposplugin;

import android.os.Bundle;
import android.os.Looper;

import com.chinaums.front.PaymentFront;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/** Runs the payment front replacement on the port the plugin's config names. */
public class FrontRule extends ExternalResource {
    private PaymentFront front;

    @Override
    protected void before() throws Throwable {
        front = new PaymentFront(18461, new File("stubs/front/front-key.pem"), new File("stubs/front/front-data.json"));
        front.start();
    }

    public PaymentFront front() {
        return front;
    }

    @Override
    protected void after() {
        // A failure while stopping is swallowed, so teardown never replaces the test's own
        // outcome.
        try {
            front.stop();
        } catch (Exception ignored) {
        }
    }

    /** Runs the main looper until a result arrives (the request itself runs on a background thread). */
    public static Bundle await(AtomicReference<Bundle> result) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds. Each round first idles the main looper,
        // since results handed over through it run only when it is idled. On timeout it returns
        // null, which callers catch with assertNotNull.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }
}
