/*
 * Drives the app's combined-payment and quick-receipt screens end to end against a local gateway.
 * It also calls DHJTManager.placeInMerge directly to check how a merge reports its total and its
 * failures. Each test gets a gateway from setUp and stops it in tearDown, logs in through
 * App.toHome, and finally reads the gateway's recorded orders and sales to confirm what the
 * screens sent. Screens pass intents to each other through the Screens and App helpers, so each
 * activity is built only after the previous one has started it.
 */
package com.chinaums.dhjt.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.chinaums.commondhjt.Exception.MergeSizeException;
import com.chinaums.commondhjt.model.MergeCallback;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.CombinationOrderDetailActivity;
import com.chinaums.dhjt.activity.CombinationOrideActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.PayCbActivity;
import com.chinaums.dhjt.activity.PayCbResultActivity;
import com.chinaums.dhjt.activity.PayForCashActivity;
import com.chinaums.dhjt.activity.PayTypeSelectActivity;
import com.chinaums.dhjt.activity.QuickReceiptActivity;
import com.chinaums.dhjt.activity.SignForQuickActivity;
import com.chinaums.dhjt.activity.SubOrderDetailActivity;
import com.google.gson.JsonObject;

import gateway.GatewayServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class MergeAndQuickTest {

    /**
     * Kept so tests can read the orders and sales the gateway recorded, and edit an order's fields
     * before a merge.
     */
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    /**
     * Searches one waybill on the merge screen with the search button, then blocks in
     * Gateway.waitFor until the item list grows. The count is taken before the click, so the wait
     * ends only once this search has added a row. A search that adds no row never satisfies the
     * condition.
     */
    private static void add(final CombinationOrideActivity merge, String itemId) throws Exception {
        final ListView items = (ListView) merge.findViewById(R.id.items);
        final int before = items.getAdapter().getCount();
        LinearLayout content = (LinearLayout) merge.findViewById(R.id.activity_content);
        ((EditText) content.getChildAt(0).findViewById(R.id.edt_itemid)).setText(itemId);
        content.getChildAt(0).findViewById(R.id.btn_search).performClick();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items.getAdapter().getCount() > before;
            }
        });
    }

    @Test
    public void mergedWaybillsArePaidTogetherInCash() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        CombinationOrideActivity merge = Screens.open(main, "44", CombinationOrideActivity.class).get();
        add(merge, "1100000000001");
        add(merge, "1100000000002");
        add(merge, "1100000000003");
        assertEquals("225.30", Screens.text(merge, R.id.total_money));
        // Screens.search fires the keyboard search action, while add uses the button. A waybill
        // already in the list is refused with a toast, and an unknown one comes back from the
        // gateway as a hint dialog.
        Screens.search(merge, "1100000000002");
        assertEquals("该单号已被查询并加入！", ShadowToast.getTextOfLatestToast());
        Screens.search(merge, "1100000000099");
        assertEquals("运单不存在：1100000000099", Screens.waitForHint());

        // The detail screen is started for a result, so it is built by Screens.forResult, and its
        // outcome is handed back to merge later with Screens.back.
        merge.findViewById(R.id.button_query).performClick();
        CombinationOrderDetailActivity detail = Screens.forResult(merge, CombinationOrderDetailActivity.class);
        ListView subOrders = (ListView) detail.findViewById(R.id.activity_combination_order_detail_lv);
        assertEquals(3, subOrders.getAdapter().getCount());
        // Tapping position 1 opens the second sub-order, which the test expects to be the waybill
        // of 130.50.
        subOrders.performItemClick(null, 1, 1);
        SubOrderDetailActivity subOrder = App.next(detail, SubOrderDetailActivity.class);
        assertEquals("赵六", Screens.text(subOrder, R.id.suborder_detail_tv_addressee));
        assertEquals("130.50元", Screens.text(subOrder, R.id.suborder_detail_tv_money));

        // The other-receiver option is chosen before the query. The pay type screen returns its
        // cash choice to detail, which then starts the cash screen for a result.
        detail.findViewById(R.id.receipt_receiver_rb_other).performClick();
        detail.findViewById(R.id.activity_combination_order_detail_btn_query).performClick();
        PayTypeSelectActivity payType = Screens.forResult(detail, PayTypeSelectActivity.class);
        payType.findViewById(R.id.pay_cash).performClick();
        payType.findViewById(R.id.button_ok).performClick();
        Screens.back(detail, payType);
        PayForCashActivity cash = Screens.forResult(detail, PayForCashActivity.class);
        // The cash screen shows the merged total of 225.30, and 300 is typed as the cash received.
        assertEquals("￥225.30", Screens.text(cash, R.id.money));
        ((EditText) cash.findViewById(R.id.input_money)).setText("300");
        cash.findViewById(R.id.button_signfor).performClick();
        Screens.back(detail, cash);

        // Detail finishes once payment succeeds; after its result is handed back, the merge list
        // is expected to be empty.
        Screens.waitForFinish(detail);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        Screens.back(merge, detail);
        assertEquals(0, ((ListView) merge.findViewById(R.id.items)).getAdapter().getCount());
        for (String itemId : Arrays.asList("1100000000001", "1100000000002", "1100000000003")) {
            assertEquals("03", gateway.getOrders().get(itemId).get("status").getAsString());
        }
        JsonObject sale = gateway.getSales().get(0);
        assertEquals("225.30", sale.get("amount").getAsString());
        assertEquals("03", sale.get("sign_type").getAsString());
    }

    @Test
    public void quickSignForCollectsByReceiveQrCode() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        QuickReceiptActivity receipt = Screens.open(main, "34", QuickReceiptActivity.class).get();
        ((EditText) receipt.findViewById(R.id.edt_itemid)).setText("3300000000001");
        ((EditText) receipt.findViewById(R.id.input_money)).setText("25.5");
        receipt.findViewById(R.id.button_next_step).performClick();
        SignForQuickActivity quick = App.next(receipt, SignForQuickActivity.class);
        assertEquals("3300000000001", Screens.text(quick, R.id.item_id));
        assertEquals("25.50元", Screens.text(quick, R.id.money));

        // Choosing pay_cb finishes the quick sign-for screen and starts the receive-QR screen,
        // whose intent carries the link under qrcode in its data bundle.
        Screens.choosePayType(quick, R.id.pay_cb);
        Screens.waitForFinish(quick);
        PayCbActivity qr = App.next(quick, PayCbActivity.class);
        assertEquals("25.50", Screens.text(qr, R.id.tv_money));

        // Fetching the link does what the payer's phone would do; the QR screen then finishes and
        // opens the voucher for the same waybill.
        Screens.payQrCode(qr.getIntent().getBundleExtra("data").getString("qrcode"));
        Screens.waitForFinish(qr);
        PayCbResultActivity voucher = App.next(qr, PayCbResultActivity.class);
        assertEquals("3300000000001", Screens.text(voucher, R.id.tv_itemid));
        JsonObject sale = gateway.getSales().get(0);
        assertEquals("25.5", sale.get("amount").getAsString());
        assertEquals("02", sale.get("sign_type").getAsString());
    }

    /** Collects what the merge chain reports. */
    private static class Chain implements MergeCallback {
        /**
         * Each callback writes at most one field, and success, failure and network error all set
         * done, so done is the only condition merge waits on. On success failure stays null, and
         * the string passed to onSuccess is not kept.
         */
        String total, mergeItemId, failure;
        boolean done;

        public void onTotalMoney(String totalMoney) {
            total = totalMoney;
        }

        public void onMergeItemId(String itemId) {
            mergeItemId = itemId;
        }

        public void onSuccess(String result) {
            done = true;
        }

        public void onFail(String msg) {
            failure = msg;
            done = true;
        }

        /**
         * A network error is stored as the string net, so every outcome can be checked by
         * comparing failure as a string.
         */
        public void onNetError() {
            failure = "net";
            done = true;
        }
    }

    /**
     * Runs one merge of the given waybills with code 01 and empty ContentValues, then blocks until
     * a callback has set done. The ids are copied into a new ArrayList before the call, and the
     * Chain is returned so the caller can read the total, merge id and failure.
     */
    private static Chain merge(String... itemIds) throws Exception {
        final Chain chain = new Chain();
        DHJTManager.getInstance().placeInMerge("01", new ArrayList<String>(Arrays.asList(itemIds)), new ContentValues(), chain);
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chain.done;
            }
        });
        return chain;
    }

    @Test
    public void mergeChainNamesTheWaybillOfTheStepThatFails() throws Exception {
        // Logging in first is the only screen step; the merges below go straight through
        // DHJTManager.
        App.toHome("10001", "123456");
        Chain chain = merge("1100000000001", "1100000000002", "1100000000003");
        assertEquals(null, chain.failure);
        // Three waybills merge into a total of 225.30 with a merge id starting with V. A single
        // waybill fails with the MergeSizeException message.
        assertEquals("225.30", chain.total);
        assertTrue(chain.mergeItemId.startsWith("V"));
        assertEquals(new MergeSizeException().getMessage(), merge("1100000000001").failure);

        // Setting the middle waybill's order status to 03 on the gateway makes every later merge
        // fail. The three calls put that waybill first, in the middle and last, and each message
        // must name it, so the failing step is reported whatever its position.
        gateway.getOrders().get("1100000000002").addProperty("status", "03");
        assertEquals("\"1100000000002\"运单已签收：1100000000002", merge("1100000000002", "1100000000001", "1100000000003").failure);
        assertEquals("\"1100000000002\"运单已签收：1100000000002", merge("1100000000001", "1100000000002", "1100000000003").failure);
        assertEquals("\"1100000000002\"运单已签收：1100000000002", merge("1100000000001", "1100000000003", "1100000000002").failure);
    }
}
