/*
 * Exercises three drivers through the same delegate interface: one backed by a bound in-process
 * service, an audio-box driver behind a wrapper, and a dummy driver. Each delegate is a printing
 * proxy that appends callback names to heard. await pumps the main looper until a given name shows
 * up and then clears the list, so each command waits for its callback before the next is issued.
 * The card picked by TestCards is printed first, and its track 2 data is what the box swipes.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cards.TestCards;

import com.chinaums.umsbox.AudioBoxDriver;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.chinaums.umsswipe.drivers.DummyDriver;
import com.chinaums.umsswipe.drivers.UmsBoxDrvWrapper;
import com.dorsaza.upos.uapi.UposService;
import com.landicorp.android.umsapi.NativeSwipeICCServiceDriver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The driver example (README): a caller creates the Landi service driver (on the device-service stand-in), the
 * audio-box driver (on the box stand-in) and the dummy driver, and prints what each reports. -Dreader.card=... picks
 * the test card presented (stubs/cards/cards.json).
 */
@RunWith(RobolectricTestRunner.class)
public class StartDrivers {

    /**
     * Filled by the proxies and emptied by await, so it only ever holds callbacks heard since the
     * last await.
     */
    private final List<String> heard = new ArrayList<String>();

    /** A caller's delegate that prints every callback. */
    private UMSSwipeICCDelegate printing(final String driver) {
        // The handler returns null for every call, so only delegate methods returning void or a
        // reference type can be used through it.
        return (UMSSwipeICCDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{UMSSwipeICCDelegate.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // deepToString prints the contents of array arguments, including nested
                        // arrays, instead of their identity hashes.
                        System.out.println("[" + driver + "] " + method.getName()
                                + (args == null ? "" : " " + Arrays.deepToString(args)));
                        heard.add(method.getName());
                        return null;
                    }
                });
    }

    private void await(String callback) throws Exception {
        // Each round advances 50 simulated milliseconds on the looper and sleeps 10 real ones;
        // after ten real seconds it gives up silently and the next step runs anyway.
        long end = System.currentTimeMillis() + 10000;
        while (!heard.contains(callback) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Clearing also drops callbacks heard alongside or after the awaited one.
        heard.clear();
    }

    private static Hashtable<String, String> order() {
        // A new table on each call with the same six keys, so the three checkCard calls send
        // identical orders.
        Hashtable<String, String> order = new Hashtable<String, String>();
        order.put("orderId", "201901010001");
        order.put("trackRandom", "a1b2c3d4e5f6");
        order.put("authRandom", "2019010112000000");
        order.put("amount", "1200");
        order.put("terminalTime", "20190101120000");
        order.put("identifier", "");
        return order;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestCards.Card card = TestCards.presented();
        System.out.println("test card " + card.name + " (" + card.kind + ")");

        Intent service = new Intent("com.umsapi.native_device_service").setPackage("com.dorsaza.upos.uapi");
        // Any bindService for this action and package is handed the in-process service's binder
        // instead of a real binding.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName("com.dorsaza.upos.uapi", "UposService"),
                Robolectric.setupService(UposService.class).onBind(service));
        UMSSwipeICC landi = new NativeSwipeICCServiceDriver(app);
        landi.setUMSSwipeDelegate(printing("Landi " + landi.getApiVersion()));
        landi.startBluetooth(null, null);
        await("onDeviceConnected");
        landi.getDeviceInfo();
        await("onReturnDeviceInfo");
        landi.getKsn();
        await("onReturnKsn");
        landi.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, order());
        await("onReturnCheckCardResult");
        landi.stopBluetooth();
        await("onDeviceDisconnected");

        // The box is kept in its own variable because the test later plugs it in and swipes on it
        // directly, outside the wrapper.
        AudioBoxDriver box = new AudioBoxDriver("860000000012", 30000, 35000);
        UmsBoxDrvWrapper wrapper = new UmsBoxDrvWrapper(box, app);
        wrapper.setUMSSwipeDelegate(printing("Box " + wrapper.getApiVersion()));
        wrapper.startAudio();
        // Plugged in after startAudio, so the wrapper is already listening when the plug event
        // comes.
        box.plugIn();
        await("onDevicePlugged");
        wrapper.authenticateDevice("0102030405060708");
        await("onReturnAuthenticateDeviceResult");
        wrapper.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, order());
        await("onWaitingForCard");
        // The swipe comes only after onWaitingForCard, so the driver is ready when the card's
        // track 2 arrives.
        box.swipe(card.track2);
        await("onReturnCheckCardResult");
        wrapper.stopAudio();

        DummyDriver dummy = new DummyDriver();
        dummy.setUMSSwipeDelegate(printing("Dummy"));
        dummy.startBluetooth(null, null);
        dummy.getDeviceInfo();
        dummy.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, order());
        // The dummy's calls are not awaited one by one; a single second of looper time lets any
        // callbacks it posted run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // heard was last cleared after the box's card result, so the list can also hold callbacks
        // that stopAudio caused, not only the dummy's.
        System.out.println("[Dummy] isDevicePresent " + dummy.isDevicePresent() + ", apiVersion " + dummy.getApiVersion()
                + ", callbacks " + heard);
    }
}
