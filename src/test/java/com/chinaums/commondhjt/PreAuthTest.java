/*
 * Robolectric tests of pre-authorisation. setUp starts the gateway stub, binds the plugin, makes
 * the stub reader present a chip card and runs SDK init and login. Each test holds 25.50 on the
 * card through hold(), then completes it, cancels it or cancels the completion, signing each
 * voucher in the plugin. It then checks the account balance and the front's orders.
 */
package com.chinaums.commondhjt;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.os.Bundle;

import com.chinaums.commondhjt.model.LicensListener;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.KeyUtil;
import com.chinaums.front.PaymentFront;
import com.chinaums.mposplugin.FrontRule;
import com.chinaums.mposplugin.activity.UmsMposActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Gateway;
import testsupport.Plugin;

/** The SDK's pre-authorisation calls, each through the plugin function it reaches, with the chip card the holder presents. */
@RunWith(RobolectricTestRunner.class)
public class PreAuthTest {

    @Rule
    public FrontRule frontRule = new FrontRule();

    private PaymentFront front;
    private final DHJTManager sdk = DHJTManager.getInstance();

    /**
     * Records callbacks in arrival order; bundle keeps the Bundle of the latest success, so read
     * it before the next call overwrites it.
     */
    static class Licens implements LicensListener {
        final List<String> log = new ArrayList<String>();
        Bundle bundle;

        public void onSuccess(Bundle b) { bundle = b; log.add("success"); }
        public void onFail(String s) { log.add("fail " + s); }
        public void onNetError() { log.add("netError"); }

        String await(int n) throws Exception {
            // n counts callbacks since the listener was made, so a second call on the same
            // listener awaits 2.
            return Gateway.awaitReport(log, n);
        }
    }

    @Before
    public void setUp() throws Exception {
        Gateway.start();
        front = frontRule.front();
        Plugin.bind();
        // The stub reader presents a chip card; tearDown clears the property so that it does not
        // reach other tests.
        System.setProperty("reader.card", "ic");
        // Resets the static token before init and login run.
        KeyUtil.TOKEN = null;
        SdkCallsTest.Calls calls = new SdkCallsTest.Calls();
        sdk.init(RuntimeEnvironment.getApplication(), calls);
        // Init must report before login starts; the Calls count is cumulative, hence 1 and then 2.
        calls.await(1);
        sdk.loginSZ(SdkCallsTest.account("10001", "123456"), calls);
        calls.await(2);
    }

    @After
    public void tearDown() {
        System.clearProperty("reader.card");
        Plugin.close();
        Gateway.stop();
    }

    private String balance() {
        // The balance is in hundredths: holding 25.50 takes 500000 down to 497450.
        return front.account("6217001234567890346").get("balance");
    }

    /**
     * Holds the amount on the card: the plugin's pre-auth, where the courier pairs the reader, with the voucher signed.
     * Returns the pre-auth's merchant order id.
     */
    private String hold(Licens licens, String money) throws Exception {
        ContentValues cv = new ContentValues();
        // An empty ContentValues is passed, and the outcome reaches the listener.
        sdk.payInLiscens("3300000000009", money, cv, licens);
        UmsMposActivity plugin = Plugin.open().get();
        Plugin.pairReader(plugin);
        Plugin.signVoucher(plugin);
        assertEquals("success", licens.await(1));
        return licens.bundle.getString("merOrderId");
    }

    @Test
    public void preAuthHoldsTheAmountAndItsCompletionReleasesTheRest() throws Exception {
        Licens licens = new Licens();
        String merOrderId = hold(licens, "25.50");
        assertEquals("497450", balance());

        sdk.liscensComplete(merOrderId, "20.00", null, licens);
        Plugin.open(); // the pre-auth's order query
        Plugin.signVoucher(Plugin.open().get());
        assertEquals("success", licens.await(2));
        // 500000 − 2000 = 498000: completing 20.00 releases the rest of the 25.50 hold.
        assertEquals("498000", balance());
        Map<String, String> completion = front.getOrders().get(licens.bundle.getString("orderId"));
        assertEquals("预授权完成", completion.get("txnType"));
        assertEquals("2000", completion.get("amount"));
    }

    @Test
    public void cancelledPreAuthGivesTheHoldBack() throws Exception {
        Licens licens = new Licens();
        String merOrderId = hold(licens, "25.50");
        // Taken now because the cancel's success replaces licens.bundle.
        String preAuthId = licens.bundle.getString("orderId");

        sdk.liscensCancel(merOrderId, null, licens);
        Plugin.open(); // the pre-auth's order query
        Plugin.signVoucher(Plugin.open().get());
        assertEquals("success", licens.await(2));
        assertEquals("500000", balance());
        // The state is read on the original pre-auth order, not on the cancel order.
        assertEquals("4", front.getOrders().get(preAuthId).get("orderState"));
        assertEquals("预授权撤销", front.getOrders().get(licens.bundle.getString("orderId")).get("txnType"));
    }

    @Test
    public void cancelledCompletionGivesTheCompletedAmountBack() throws Exception {
        Licens licens = new Licens();
        String merOrderId = hold(licens, "25.50");
        sdk.liscensComplete(merOrderId, "20.00", null, licens);
        Plugin.open();
        Plugin.signVoucher(Plugin.open().get());
        assertEquals("success", licens.await(2));
        // Saved before the success of the completion cancel replaces licens.bundle.
        String completionId = licens.bundle.getString("orderId");

        sdk.liscensCancelComplete(merOrderId, null, licens);
        Plugin.open();
        Plugin.signVoucher(Plugin.open().get());
        assertEquals("success", licens.await(3));
        // Cancelling the completion brings the balance back to the full 500000, with no hold left.
        assertEquals("500000", balance());
        assertEquals("4", front.getOrders().get(completionId).get("orderState"));
    }
}
