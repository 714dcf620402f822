/*
 * Drives the cash withdrawal and foreign card flows through the plugin's UmsMposActivity, using
 * the testsupport Gateway, Plugin and App helpers, with the reader's card chosen through the
 * reader.card system property. Each test signs a request as an SDK caller would and walks the
 * pages by clicking their buttons. It then checks both the answer Bundle and the order and account
 * records held by the FrontRule's front. setUp starts the gateway before binding the plugin and
 * going to the home screen, and tearDown undoes these steps in reverse order.
 */
package com.chinaums.mposplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.SignUtil;
import com.chinaums.mposplugin.activity.UmsMposActivity;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;
import testsupport.Gateway;
import testsupport.Plugin;

/** Cash withdrawal (banknotes scanned, then paid by card) and foreign card sales, as the SDK calls them with its sign. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawAndForeignCardTest {
    /**
     * The merchant number has 15 characters and the terminal number 8, the lengths that request
     * validation requires.
     */
    private static final String MID = "898150100000001";
    private static final String TID = "15010001";

    @Rule
    public FrontRule frontRule = new FrontRule();

    @Before
    public void setUp() throws Exception {
        Gateway.start();
        Plugin.bind();
        App.toHome("10001", "123456");
    }

    @After
    public void tearDown() {
        // Cleared so that the card one test picks does not stay selected for the next test.
        System.clearProperty("reader.card");
        Plugin.close();
        Gateway.stop();
    }

    /** Signs the request for the order and amount at the gateway, as the SDK does, then calls the plugin function. */
    private UmsMposActivity call(String functionType, String merOrderId, String amount, Plugin.Answer answer) throws Exception {
        Bundle request = new Bundle();
        request.putString("merOrderId", merOrderId);
        request.putString("amount", amount);
        request.putString("billsMID", MID);
        request.putString("billsTID", TID);
        request.putString("operator", "10001");
        // SignUtil answers through a callback, so the signature is captured in an AtomicReference
        // and polled. onFail stores a non-null value so that the wait ends rather than polling on.
        final AtomicReference<String> sign = new AtomicReference<String>();
        SignUtil.getUtil().sign(request, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String signature) {
                sign.set(signature);
            }

            @Override
            public void onFail(String message, Throwable err) {
                sign.set("");
            }
        });
        Plugin.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sign.get() != null;
            }
        });
        // functionType and sign are added only after signing has finished. The signed content is
        // therefore just the order, amount, merchant, terminal and operator fields.
        request.putString("sign", sign.get());
        request.putString("functionType", functionType);
        Plugin.invoke(request, answer);
        // Returns the activity that the invocation opened, so the test can drive its pages.
        return Plugin.open().get();
    }

    /**
     * Scans the front's orders for the given merOrderId and returns null when none matches. In
     * that case the callers' later get calls throw NullPointerException.
     */
    private Map<String, String> frontOrderOf(String merOrderId) {
        for (Map<String, String> order : frontRule.front().getOrders().values()) {
            if (merOrderId.equals(order.get("merOrderId"))) {
                return order;
            }
        }
        return null;
    }

    @Test
    public void withdrawalScansTheNotesBooksThemAndIsPaidByCard() throws Exception {
        // Picks the chip card for the reader that is paired at the end of the flow.
        System.setProperty("reader.card", "ic");
        Plugin.Answer answer = new Plugin.Answer();
        UmsMposActivity activity = call("ums.trade.withdraw.ow3rvdfffd", "DH20190101000088", "300", answer);

        View amountPage = Plugin.waitForPage(activity, "page_withdraw_order");
        assertEquals("300", ((TextView) amountPage.findViewById(R.id.et_account)).getText().toString());
        amountPage.findViewById(R.id.bt_nextStep).performClick();
        // the unreadable note of the stack is passed over
        View list = Plugin.waitForPage(activity, "page_withdraw_money_list");
        // The scan of the stack yields three readable notes. These three are shown again on the
        // confirm page and are stored as three ;-separated serials in guanzihao.
        assertEquals(3, ((ListView) list.findViewById(R.id.lv_moneyID)).getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnToPay).getVisibility());
        list.findViewById(R.id.btnToPay).performClick();

        View confirm = Plugin.waitForPage(activity, "page_withdraw_confirm");
        // The requested amount "300" appears on the confirm page with two decimals, as 300.00.
        assertEquals("300.00", ((TextView) confirm.findViewById(R.id.tv_moneyCount)).getText().toString());
        assertEquals(3, ((GridView) confirm.findViewById(R.id.gv_moneyIDs)).getAdapter().getCount());
        Map<String, String> order = frontOrderOf("DH20190101000088");
        // The order id shown must be the one the front created for this merOrderId, so the booking
        // exists before the card is read.
        assertEquals(order.get("orderId"), ((TextView) confirm.findViewById(R.id.tv_orderId)).getText().toString());
        assertEquals("AB12345678;CD23456781;EF34567812", order.get("guanzihao"));
        confirm.findViewById(R.id.bt_nextStep).performClick();
        Plugin.pairReader(activity);
        Plugin.signVoucher(activity);

        // Blocks until the plugin returns its result, after the reader is paired and the voucher
        // is signed.
        Bundle result = answer.await();
        assertEquals("success", result.getString("resultStatus"));
        // Both flags must be 1 once the card payment and the signed voucher have reached the
        // front.
        assertEquals("1", order.get("payState"));
        assertEquals("1", order.get("signState"));
        assertEquals("470000", frontRule.front().account("6217001234567890346").get("balance"));
    }

    @Test
    public void foreignCardIsQuotedItsRateAndPaid() throws Exception {
        System.setProperty("reader.card", "visa");
        Plugin.Answer answer = new Plugin.Answer();
        // Unlike the withdrawal, this flow has no pages to click before pairing, and it needs a
        // second swipe before the voucher is signed.
        UmsMposActivity activity = call("ums.trade.foreign.card.acquire.wffbr8rg", "DH20190101000099", "7100", answer);
        Plugin.pairReader(activity);
        Plugin.swipeAgain(activity);
        Plugin.signVoucher(activity);

        Bundle result = answer.await();
        assertEquals("success", result.getString("resultStatus"));
        Map<String, String> order = frontOrderOf("DH20190101000099");
        assertEquals("1", order.get("payState"));
        // The front records the rate quoted for the card and a separate actual transaction amount,
        // 1010 against the requested 7100, along with a platformSeqId.
        assertEquals("7.1000", order.get("exchangeRate"));
        assertEquals("1", order.get("signState"));
        assertEquals("1010", order.get("actualTransAmt"));
        assertEquals("498990", frontRule.front().account("4761739001010119").get("balance"));
        assertTrue(order.containsKey("platformSeqId"));
    }
}
