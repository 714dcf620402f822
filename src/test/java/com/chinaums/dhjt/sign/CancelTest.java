/*
 * Pays waybill 1100000000001 by card through the plugin, then undoes the sale in two ways. It
 * checks that the gateway, the payment front and the app's own order store agree. The cancel runs
 * from the app's cancel screen into the plugin's revocation page. A second cancel and the refunds
 * go through DHJTManager, whose callbacks land in a Reports log. The front's balance for PAN is
 * kept in hundredths: the sale takes 5800, moving it from 500000 to 494200, and the cancel
 * restores it.
 */
package com.chinaums.dhjt.sign;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.EditText;

import com.chinaums.commondhjt.bean.HistoryBean;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.CancelCallback;
import com.chinaums.commondhjt.model.RefundCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.PayCancelActivity;
import com.chinaums.dhjt.activity.PayCancelOKActivity;
import com.chinaums.dhjt.api.dao.OrderDao;
import com.chinaums.dhjt.model.OrderStatus;
import com.chinaums.front.PaymentFront;
import com.chinaums.mposplugin.FrontRule;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import gateway.GatewayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;
import testsupport.Gateway;
import testsupport.Plugin;

/** A card sale paid from the sign-for screen, then cancelled from the app's 消费撤销 or refunded through the SDK. */
@RunWith(RobolectricTestRunner.class)
public class CancelTest {
    /**
     * Matches the masked 622202******0128 that CardPayTest expects for the debit card, which is
     * the card setUp selects.
     */
    private static final String PAN = "6222021234567890128";

    @Rule
    public FrontRule frontRule = new FrontRule();

    private GatewayServer gateway;
    private PaymentFront front;

    /** What the SDK reports to a cancel or refund callback. */
    static class Reports implements CancelCallback, RefundCallBack, ArtificialSendCallback {
        /**
         * Every callback appends one line here, in the order the callbacks arrive.
         */
        final List<String> log = new ArrayList<String>();
        /**
         * Set by the last success callback. The return query's bundle kept here is later reused as
         * the refund request.
         */
        Bundle bundle;

        public void cancelNOT() { log.add("cancelNOT"); }
        public void onCancelSuccess(Bundle b) { bundle = b; log.add("cancelled"); }
        /**
         * Reports the message entry, falling back to msg when message is absent.
         */
        public void onCancelFail(Bundle b) { log.add("fail " + b.getString("message", b.getString("msg"))); }
        public void onNetError() { log.add("netError"); }
        public void onQueryCancelOk(JSONObject o) { log.add("found"); }
        public void onCancelAndUploadSuccess(String s) { log.add("uploaded"); }
        public void onCancelSuccessButUplaodFail(String s) { log.add("uploadFail"); }
        public void onNoNeedUploadCancel() { log.add("noUpload"); }
        public void success(Bundle b) { bundle = b; log.add("success " + b.getString("message")); }
        public void fail(Bundle b) { log.add("fail " + b.getString("message")); }
        public void onNetError(String s) { log.add("netError"); }

        /**
         * Called with the running count of reports expected so far, as the refund checks using 2
         * and then 3 show.
         */
        String await(int n) throws Exception {
            return Gateway.awaitReport(log, n);
        }
    }

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
        front = frontRule.front();
        Plugin.bind();
        // Selects the card the reader presents. The debit card needs the swipe-again step that
        // paidByCard performs.
        System.setProperty("reader.card", "debit");
    }

    @After
    public void tearDown() {
        System.clearProperty("reader.card");
        Plugin.close();
        Gateway.stop();
    }

    /** Logs in and pays the waybill by card from its sign-for screen; returns the home menu and the front's sale. */
    private MainActivity paidByCard(String itemId) throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        Screens.choosePayType(Screens.signFor(main, itemId), R.id.pay_card);
        UmsMposActivity plugin = Plugin.open().get();
        Plugin.pairReader(plugin);
        Plugin.swipeAgain(plugin);
        Plugin.signVoucher(plugin);
        // Waits for both the toast and the gateway's sale record, so that sale() has exactly one
        // record to look up.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付成功".equals(ShadowToast.getTextOfLatestToast()) && gateway.getSales().size() == 1;
            }
        });
        return main;
    }

    private Map<String, String> sale() {
        // Returns the front's order for the gateway's first sale. Later checks on this same map
        // see it change after the cancel, so the front updates that map in place.
        return front.getOrders().get(gateway.getSales().get(0).get("ums_order_id").getAsString());
    }

    @Test
    public void cardSaleCancelledFromTheAppIsUploadedToTheGatewayAndTheFrontRefusesItsSecondCancel() throws Exception {
        MainActivity main = paidByCard("1100000000001");
        Map<String, String> sale = sale();
        assertEquals("494200", front.account(PAN).get("balance"));

        PayCancelActivity cancel = Screens.open(main, "cx", PayCancelActivity.class).get();
        ((EditText) cancel.findViewById(R.id.edt_itemid)).setText("1100000000001");
        cancel.findViewById(R.id.btn_search).performClick();
        Screens.waitForStart(cancel);
        PayCancelOKActivity confirm = App.next(cancel, PayCancelOKActivity.class);
        // The confirm page shows the sale's posSeqId, which is then typed into the plugin's
        // revocation page.
        assertEquals(sale.get("posSeqId"), Screens.text(confirm, R.id.voucher_id));
        confirm.findViewById(R.id.button_cancel).performClick();
        UmsMposActivity plugin = Plugin.open().get();
        ((EditText) Plugin.waitForPage(plugin, "page_mobile_pay_revocation").findViewById(
                com.chinaums.mposplugin.R.id.coupon_number_et)).setText(sale.get("posSeqId"));
        plugin.findViewById(com.chinaums.mposplugin.R.id.negotiation_confirm).performClick();
        Plugin.signVoucher(plugin);

        assertEquals("撤销成功", Screens.waitForHint());
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The cancel is uploaded as a second gateway record, which is read as index 1
                // below.
                return gateway.getSales().size() == 2;
            }
        });
        assertEquals("4", sale.get("orderState"));
        assertEquals("500000", front.account(PAN).get("balance"));
        JsonObject record = gateway.getSales().get(1);
        assertEquals("02", record.get("trans_type").getAsString());
        assertEquals("消费撤销", front.getOrders().get(sale.get("cancelOrderId")).get("txnType"));
        assertEquals("04", gateway.getOrders().get("1100000000001").get("status").getAsString());
        final OrderDao orders = new OrderDao(confirm);
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The app's local order store updates after the gateway does, so it is polled
                // rather than read once.
                return OrderStatus.CANCEL_SUCCEED.toString().equals(orders.getOrderInfoByItem("898150100000001", "1100000000001").status);
            }
        });

        // the sale in the history, cancelled again through the SDK: the front refuses it
        Reports reports = new Reports();
        // The original sale record, deserialized straight from the gateway's JSON into the SDK's
        // history bean.
        HistoryBean bean = new Gson().fromJson(gateway.getSales().get(0), HistoryBean.class);
        DHJTManager.getInstance().cancelTransaction(bean, reports);
        plugin = Plugin.open().get();
        ((EditText) Plugin.waitForPage(plugin, "page_mobile_pay_revocation").findViewById(
                com.chinaums.mposplugin.R.id.coupon_number_et)).setText(sale.get("posSeqId"));
        plugin.findViewById(com.chinaums.mposplugin.R.id.negotiation_confirm).performClick();
        // The front refuses the second cancel, and the balance stays at 500000, so nothing is
        // returned twice.
        assertEquals("fail 该笔订单已撤销，不能再进行撤销操作", reports.await(1));
        assertEquals("500000", front.account(PAN).get("balance"));
    }

    @Test
    public void returnGoodsAreRefundedToTheCardUpToWhatIsLeftOfTheSale() throws Exception {
        paidByCard("1100000000001");
        Map<String, String> sale = sale();
        Reports reports = new Reports();
        DHJTManager sdk = DHJTManager.getInstance();
        sdk.returnQuery("R1100000000001", reports);
        reports.await(1);
        // The return query's bundle describes the sale. Only its amount is changed for each
        // refund.
        Bundle original = reports.bundle;

        original.putString("amount", "50.00");
        sdk.refund(RuntimeEnvironment.getApplication(), original, reports);
        Plugin.signVoucher(Plugin.open().get());
        assertEquals("success 退货成功", reports.await(2));
        // A refund of 50.00 is recorded as 5000, and the balance rises from 494200 to 499200.
        assertEquals("5000", sale.get("refunded"));
        assertEquals("499200", front.account(PAN).get("balance"));

        original.putString("amount", "10.00");
        sdk.refund(RuntimeEnvironment.getApplication(), original, reports);
        Plugin.open();
        // What remains refundable is 5800 less 5000, which is 800. A 10.00 refund, worth 1000, is
        // therefore refused and the balance stays the same.
        assertEquals("fail 退货失败(退货金额超过原交易可退金额（800分）)", reports.await(3));
        assertEquals("499200", front.account(PAN).get("balance"));
    }
}
