/*
 * Checks that DummyDriver does nothing a caller can see. The delegate is a dynamic proxy that
 * records the name of every callback it gets. The driver is then driven through connecting, device
 * queries, authentication, a card check, an online result and printing. The main looper is drained
 * before the checks, and the test expects no device, a null API version and no callbacks at all.
 */
package com.chinaums.umsswipe;

import android.app.Application;
import android.os.Looper;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.chinaums.umsswipe.drivers.DummyDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DummyDriverTest {

    @Test
    public void aCallerSeesNoDeviceNoVersionAndNoCallback() throws Exception {
        // Names of the delegate methods called, in call order; any entry at all fails the final
        // check.
        final List<String> heard = new ArrayList<String>();
        UMSSwipeICCDelegate delegate = (UMSSwipeICCDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{UMSSwipeICCDelegate.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        heard.add(method.getName());
                        // Null suits void callbacks; this test expects no callback to be made.
                        return null;
                    }
                });
        DummyDriver driver = new DummyDriver();
        driver.setUMSSwipeDelegate(delegate);
        driver.startBluetooth("ME30", "00:11:22:33:44:55");
        driver.checkDevice();
        driver.getDeviceInfo();
        driver.getKsn();
        driver.authenticateDevice("0102030405060708");
        driver.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS,
                new Hashtable<String, String>());
        driver.sendOnlineProcessResult(new Hashtable<String, String>());
        driver.printInfo(1, "*text l test");
        // Runs every task queued on the Robolectric main looper, so callbacks posted for later are
        // caught as well as direct ones.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(driver.isDevicePresent());
        assertNull(driver.getApiVersion());
        // Comparing with an empty list puts any unexpected callback names into the failure
        // message.
        assertEquals(new ArrayList<String>(), heard);
    }
}
