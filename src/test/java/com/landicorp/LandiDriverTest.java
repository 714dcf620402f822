/*
 * Drives the card reader driver against the reader service running inside Robolectric and checks
 * what it reports back through a recording delegate. installService ties the service's intent to a
 * locally created service binder. connected() then builds a driver, starts it and waits for
 * onDeviceConnected. Each test issues driver calls and polls the delegate's fields with waitFor,
 * which advances the main looper's simulated clock between polls. The reader.card system property
 * selects the test card and is cleared after every test.
 */
package com.landicorp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cards.ReaderKeys;
import cards.TestCards;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;
import com.dorsaza.upos.uapi.UposService;
import com.landicorp.android.umsapi.NativeSwipeICCServiceDriver;
import com.newland.mtype.util.ISOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiDriverTest {

    /**
     * Intent the driver has to bind: installService registers exactly this action and package, so
     * the driver stays unbound if it asks for any other intent.
     */
    static final Intent SERVICE = new Intent("com.umsapi.native_device_service").setPackage("com.dorsaza.upos.uapi");

    /** What the plugin hears from the driver. */
    static class Delegate extends UMSSwipeDelegateAdaptor {
        /**
         * Ordered log of waiting and error callbacks. The first test requires exactly one
         * "waiting" entry, so any error during the read fails that assertion.
         */
        final List<String> heard = new ArrayList<String>();
        /**
         * Callback fields are volatile so the polling loop in waitFor sees values written on
         * whatever thread the driver calls back on.
         */
        volatile boolean connected;
        volatile Hashtable<String, String> info;
        volatile UMSSwipeBasic.CheckCardResult cardResult;
        volatile Hashtable<String, String> card;
        volatile String pinKsn;
        volatile String encPin;

        @Override
        public void onDeviceConnected() {
            connected = true;
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
            info = deviceInfo;
        }

        @Override
        public void onWaitingForCard() {
            heard.add("waiting");
        }

        @Override
        public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult, Hashtable<String, String> cardData) {
            // card is written before cardResult because waitForCard polls cardResult alone, and
            // the volatile write order makes the card data visible once the result is seen.
            card = cardData;
            cardResult = checkCardResult;
        }

        @Override
        public void onReturnPINResult(UMSSwipeBasic.PINResult pinResult, String pinKsn, String encPin) {
            this.encPin = encPin;
            this.pinKsn = pinKsn;
        }

        @Override
        public void onError(UMSSwipeBasic.ErrorCode errorCode, String message) {
            heard.add("error " + errorCode + " " + message);
        }
    }

    private final Delegate delegate = new Delegate();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("reader.card");
    }

    private void installService() {
        // Creates the service through Robolectric and registers its binder, so a later bindService
        // call with SERVICE connects to it; without this the driver has nothing to bind.
        UposService service = Robolectric.setupService(UposService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(SERVICE,
                new ComponentName("com.dorsaza.upos.uapi", "UposService"), service.onBind(SERVICE));
    }

    /**
     * Returns a driver that is already connected. The service is installed first and the delegate
     * is set before startBluetooth, and the call blocks until onDeviceConnected has fired or
     * waitFor times out.
     */
    private NativeSwipeICCServiceDriver connected() throws Exception {
        installService();
        NativeSwipeICCServiceDriver driver = new NativeSwipeICCServiceDriver(app);
        driver.setUMSSwipeDelegate(delegate);
        driver.startBluetooth(null, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.connected;
            }
        });
        return driver;
    }

    /**
     * Order parameters passed to checkCard. authRandom is terminalTime followed by four zero
     * digits, and identifier is left empty.
     */
    private static Hashtable<String, String> order() {
        Hashtable<String, String> order = new Hashtable<String, String>();
        order.put("orderId", "201901010001");
        order.put("trackRandom", "a1b2c3d4e5f6");
        order.put("authRandom", "20190101120000" + "0000");
        order.put("amount", "1200");
        order.put("terminalTime", "20190101120000");
        order.put("identifier", "");
        return order;
    }

    /**
     * Waits for the check-card callback, which sets cardResult last.
     */
    private void waitForCard() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.cardResult != null;
            }
        });
    }

    @Test
    public void reportsTheTerminalAndReadsASwipedCardWithItsPin() throws Exception {
        // Chooses the debit card before anything is read; tearDown clears the property again.
        System.setProperty("reader.card", "debit");
        TestCards.Card debit = TestCards.presented();
        NativeSwipeICCServiceDriver driver = connected();
        driver.getDeviceInfo();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.info != null;
            }
        });
        // The info map must hold exactly 19 keys and report an IC-capable reader with no AID
        // loaded yet.
        assertEquals(19, delegate.info.size());
        assertEquals("UPOS00000001", delegate.info.get("serialNo"));
        assertEquals("true", delegate.info.get("isSupportedIC"));
        assertEquals("false", delegate.info.get("isAIDLoaded"));

        driver.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, order());
        waitForCard();
        // Only the waiting callback may have been heard, so the swipe read produced no error.
        assertEquals(Arrays.asList("waiting"), delegate.heard);
        // The result must be a swipe (MCR), and the PAN comes back masked except for its first six
        // and last four digits.
        assertEquals(UMSSwipeBasic.CheckCardResult.MCR, delegate.cardResult);
        assertEquals("622202*********0128", delegate.card.get("maskedPAN"));
        assertEquals(debit.expiry(), delegate.card.get("expiryDate"));
        assertEquals(debit.serviceCode(), delegate.card.get("serviceCode"));
        assertEquals("UPOS00000001", delegate.card.get("deviceId"));
        assertNotNull(delegate.card.get("authData"));
        // The track is checked end to end. The encrypted track is decrypted by ReaderKeys using
        // the returned KSN, unpadded, and compared with the card's raw track 2.
        byte[] track = ReaderKeys.decrypt(ISOUtils.hex2byte(delegate.card.get("trackKsn")),
                ISOUtils.hex2byte(delegate.card.get("encTrack2Ex")));
        assertEquals(debit.track2, new String(ReaderKeys.unpad(track)));

        // The PIN is checked by decrypting encPin with its KSN and comparing it with the PIN block
        // ReaderKeys builds from the card's PIN and PAN.
        driver.requestPIN();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.encPin != null;
            }
        });
        assertArrayEquals(ReaderKeys.pinBlock(debit.pin, debit.pan()),
                ReaderKeys.decrypt(ISOUtils.hex2byte(delegate.pinKsn), ISOUtils.hex2byte(delegate.encPin)));
    }

    @Test
    public void withoutTheServiceTheDriverWaitsAndCarriesOnOnceItIsThere() throws Exception {
        // No service is installed, so the driver has nothing to bind; the start and info requests
        // are made anyway.
        NativeSwipeICCServiceDriver driver = new NativeSwipeICCServiceDriver(app);
        driver.setUMSSwipeDelegate(delegate);
        driver.startBluetooth(null, null);
        driver.getDeviceInfo();
        // Two seconds of simulated time pass with no connection, no error and no info, so a
        // missing service is waited on rather than reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(!delegate.connected && delegate.heard.isEmpty());
        assertNull(delegate.info);

        // Once the service exists, a second startBluetooth connects, and the earlier getDeviceInfo
        // request is answered without being issued again.
        installService();
        driver.startBluetooth(null, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.connected && delegate.info != null;
            }
        });
        assertEquals("UPOS00000001", delegate.info.get("serialNo"));
    }

    /**
     * Polls the condition until it is true and fails after 10 s of wall-clock time, naming the
     * callable in the message. Each round advances the main looper's clock by 50 ms so posted
     * callbacks run, then sleeps 10 ms of real time for work on other threads. A condition that is
     * already true returns at once without moving the clock.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
