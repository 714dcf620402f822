/*
 * Pays a waybill through the mPOS plugin by scanning a payer code, then checks the result on the
 * plugin's page, on the gateway and on the payment front. setUp starts the gateway, takes the
 * PaymentFront from FrontRule and binds the plugin; tearDown closes the plugin and then stops the
 * gateway. The plugin's current page is read through its fragment container, and each step waits
 * for that page to be ready before using it.
 */
package com.chinaums.dhjt.sign;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.front.PaymentFront;
import com.chinaums.mposplugin.FrontRule;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.google.gson.JsonObject;
import com.google.zxing.client.activity.MipcaActivityCapture;

import gateway.GatewayServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;
import testsupport.Gateway;
import testsupport.Plugin;
import testsupport.Scanner;

/** Phone-QR payment (pay type 88) from the sign-for screen: the plugin's scanner reads the payer's payment code. */
@RunWith(RobolectricTestRunner.class)
public class QrPayTest {

    /**
     * Supplies the PaymentFront whose orders and QR wallets the test inspects after payment.
     */
    @Rule
    public FrontRule frontRule = new FrontRule();

    private GatewayServer gateway;
    private PaymentFront front;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
        front = frontRule.front();
        Plugin.bind();
    }

    @After
    public void tearDown() {
        Plugin.close();
        Gateway.stop();
    }

    /** Opens the waybill's sign-for screen, chooses the QR pay type and returns the plugin's activity that it opens. */
    private UmsMposActivity payByQr(String itemId) throws Exception {
        // Logs in, reaches the sign-for screen for the waybill and picks pay_qrcode; that choice
        // is expected to open the plugin activity that Plugin.open builds.
        MainActivity main = App.toHome("10001", "123456");
        Screens.choosePayType(Screens.signFor(main, itemId), R.id.pay_qrcode);
        return Plugin.open().get();
    }

    /**
     * Blocks until the fragment in the plugin's page container has the tag pageId, has a view, and
     * shows readyView as VISIBLE, then returns that view. Checking the tag keeps an earlier page
     * still in the container from ending the wait. Checking readyView waits until the view the
     * caller will use is actually visible.
     */
    private static View waitForPage(final UmsMposActivity activity, final String pageId, final int readyView) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.app.Fragment page = activity.getFragmentManager().findFragmentById(
                        com.chinaums.mposplugin.R.id.umsmpospi_page_container);
                return page != null && pageId.equals(page.getTag()) && page.getView() != null
                        && page.getView().findViewById(readyView).getVisibility() == View.VISIBLE;
            }
        });
        return activity.getFragmentManager().findFragmentById(com.chinaums.mposplugin.R.id.umsmpospi_page_container).getView();
    }

    @Test
    public void payersCodeScannedOnTheSignForScreenPaysTheWaybill() throws Exception {
        UmsMposActivity activity = payByQr("1100000000001");

        // The scanner is opened from the plugin activity and shown the payer code that the front
        // makes for the phone number. It is then closed so the plugin receives what was scanned.
        ActivityController<MipcaActivityCapture> scanner = Scanner.open(activity);
        Scanner.show(scanner.get(), front.qrPay.payerCode("13800000001"));
        Scanner.close(activity, scanner);

        // The result page counts as ready once its confirm button is visible; it shows 58.00, the
        // amount due on this waybill.
        View result = waitForPage(activity, "page_posmpay_result", com.chinaums.mposplugin.R.id.confirm);
        assertEquals("58.00", ((TextView) result.findViewById(com.chinaums.mposplugin.R.id.amount)).getText().toString());
        result.findViewById(com.chinaums.mposplugin.R.id.confirm).performClick();

        // After confirm, success shows up in the app only as a toast, so the test waits for that
        // toast before reading the gateway and the front.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The sale must carry pay_type 88, 58.00 and a front order id. That front order must have
        // payState 1, and the payer's wallet balance must be 14200.
        assertEquals("03", gateway.getOrders().get("1100000000001").get("status").getAsString());
        JsonObject sale = gateway.getSales().get(0);
        assertEquals("88", sale.get("pay_type").getAsString());
        assertEquals("58.00", sale.get("amount").getAsString());
        assertEquals("1", front.getOrders().get(sale.get("ums_order_id").getAsString()).get("payState"));
        assertEquals("14200", front.qrPay.wallet("13800000001").get("balance"));
    }
}
