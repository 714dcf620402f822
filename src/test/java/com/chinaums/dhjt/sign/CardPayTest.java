/*
 * Pays waybill 1100000000001 by card from its sign-for screen and follows the plugin's pages
 * through to the result. It checks the gateway's order and sale records and the payment front's
 * order. The system property reader.card picks the card the reader presents; it is set before
 * login and cleared in tearDown. The helpers share main, detail and the plugin controller as
 * fields: openWaybill fills the first two, payByCard adds the plugin, and the print tests reopen
 * the plugin after payAndSign destroys the first one. A decline, a cancelled PIN, a lost reply and
 * a merchant the gateway does not serve each leave the waybill at status 04.
 */
package com.chinaums.dhjt.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Plugin.sign;
import static testsupport.Plugin.waitForPage;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.RePrintActivity;
import com.chinaums.dhjt.activity.SignForDetailActivity;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.chinaums.front.PaymentFront;
import com.chinaums.mposplugin.FrontRule;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.google.gson.JsonObject;
import com.newland.me.MESeriesDriver;

import gateway.GatewayServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;
import testsupport.Gateway;
import testsupport.Plugin;

/** Card payment from the sign-for screen: the SDK's MyService binds the plugin's MposService, whose pages read the card. */
@RunWith(RobolectricTestRunner.class)
public class CardPayTest {

    @Rule
    public FrontRule frontRule = new FrontRule();

    private GatewayServer gateway;
    private PaymentFront front;
    /**
     * Replaced each time Plugin.open is called. Tests that check whether the plugin is finishing
     * read the current controller.
     */
    private ActivityController<UmsMposActivity> plugin;
    private SignForDetailActivity detail;
    /**
     * Set by openWaybill and by the no-sale reprint test. reprint() reads its menu grid.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
        front = frontRule.front();
        Plugin.bind();
    }

    @After
    public void tearDown() {
        System.clearProperty("reader.card");
        Plugin.close();
        Gateway.stop();
    }

    /** Logs in and opens the waybill's sign-for screen, with the card the holder will present. */
    private void openWaybill(String itemId, String card) throws Exception {
        // Set first, before the login and the screens that lead to the reader.
        System.setProperty("reader.card", card);
        main = App.toHome("10001", "123456");
        detail = Screens.signFor(main, itemId);
    }

    /** Pays the waybill by card: the plugin's activity that the payment opens, where the courier pairs the reader. */
    private UmsMposActivity payByCard(String itemId, String card) throws Exception {
        openWaybill(itemId, card);
        // Choosing card payment on the detail screen opens the plugin activity that Plugin.open
        // then returns.
        Screens.choosePayType(detail, R.id.pay_card);
        plugin = Plugin.open();
        Plugin.pairReader(plugin.get());
        return plugin.get();
    }

    @Test
    public void chipCardPaysTheWaybillAndTheCardholderSignsTheVoucher() throws Exception {
        UmsMposActivity activity = payByCard("1100000000001", "ic");

        final View voucher = waitForPage(activity, "page_electric_voucher");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled until the signature button shows. The amount and detail rows below are
                // read only after that.
                return voucher.findViewById(com.chinaums.mposplugin.R.id.btn_singnature).getVisibility() == View.VISIBLE;
            }
        });
        // The voucher shows the waybill's amount, 58.00, which is the same amount the gateway sale
        // records below.
        assertEquals("58.00", ((TextView) voucher.findViewById(com.chinaums.mposplugin.R.id.yhksk_accout)).getText().toString());
        ViewGroup rows = (ViewGroup) voucher.findViewById(com.chinaums.mposplugin.R.id.ll_basic_data);
        assertTrue(rows.getChildCount() > 5);
        voucher.findViewById(com.chinaums.mposplugin.R.id.btn_singnature).performClick();

        View signPage = waitForPage(activity, "page_electric_sign");
        ViewGroup pad = (ViewGroup) signPage.findViewById(com.chinaums.mposplugin.R.id.dzqm_view);
        sign(pad.getChildAt(pad.getChildCount() - 1));
        signPage.findViewById(com.chinaums.mposplugin.R.id.dzqm_signature_ok).performClick();

        View msgPage = waitForPage(activity, "page_electric_sign_msg");
        // The unsend choice on the message page ends the plugin's flow, and the toast that follows
        // confirms the payment.
        msgPage.findViewById(com.chinaums.mposplugin.R.id.btn_sign_unsend).performClick();

        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        JsonObject order = gateway.getOrders().get("1100000000001");
        assertEquals("03", order.get("status").getAsString());
        // The gateway sale's ums_order_id is the key into the front's own order for the same
        // payment.
        JsonObject sale = gateway.getSales().get(0);
        assertEquals("02", sale.get("pay_type").getAsString());
        assertEquals("58.00", sale.get("amount").getAsString());
        // The gateway keeps the card number masked, showing six leading and four trailing digits.
        assertEquals("621700******0346", sale.get("card_no").getAsString());
        final Map<String, String> paid = front.getOrders().get(sale.get("ums_order_id").getAsString());
        // Both payState and signState read 1 here. The cancelled-PIN test below expects payState 0
        // instead.
        assertEquals("1", paid.get("payState"));
        assertEquals("1", paid.get("signState"));
        assertTrue(paid.get("signData").startsWith("iVBOR"));
        // the chip's data items for the slip, sent by the upload service
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // containsKey is checked first because the remarks arrive later than the payment
                // itself.
                return paid.containsKey("icRemarks") && paid.get("icRemarks").contains("ARQC");
            }
        });
    }

    /** The holder signs the voucher; the waybill is paid and the gateway records the sale with the card's number. */
    private void signedAndRecorded(UmsMposActivity activity, String cardNo) throws Exception {
        Plugin.signVoucher(activity);
        waitForToast("支付成功");
        assertEquals("03", gateway.getOrders().get("1100000000001").get("status").getAsString());
        // Each test has only one sale, so index 0 is always this payment.
        assertEquals(cardNo, gateway.getSales().get(0).get("card_no").getAsString());
    }

    @Test
    public void stripeCardIsReadAfterTheCourierTapsSwipeAgainAndPaysTheWaybill() throws Exception {
        UmsMposActivity activity = payByCard("1100000000001", "debit");
        // the reader paired with contactless support is opened first for chip and contactless cards only
        Plugin.swipeAgain(activity);
        signedAndRecorded(activity, "622202******0128");
    }

    @Test
    public void contactlessCardPaysTheWaybill() throws Exception {
        // Unlike the debit test, the contactless card needs no swipe-again step.
        signedAndRecorded(payByCard("1100000000001", "contactless"), "625965******0564");
    }

    private static void waitForToast(final String text) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The front's orders are keyed by ums_order_id, as the sale lookups above show. Finding one by
     * merOrderId therefore scans them all, and the method returns null when none matches.
     */
    private Map<String, String> frontOrderOf(String merOrderId) {
        for (Map<String, String> order : front.getOrders().values()) {
            if (order.get("merOrderId").equals(merOrderId)) {
                return order;
            }
        }
        return null;
    }

    @Test
    public void cardWithoutEnoughBalanceIsDeclinedAndTheWaybillStaysUnpaid() throws Exception {
        payByCard("1100000000001", "ic-declined");

        // The toast gives the reason after the 支付失败: prefix.
        waitForToast("支付失败:余额不足");
        // The plugin closes itself after the decline.
        assertTrue(plugin.get().isFinishing());
        assertEquals("04", gateway.getOrders().get("1100000000001").get("status").getAsString());
        assertEquals(0, gateway.getSales().size());
        assertEquals("1000", front.account("6217001234567890908").get("balance"));
    }

    @Test
    public void pinCancelledOnTheReaderEndsThePaymentUnpaid() throws Exception {
        payByCard("1100000000001", "ic-pin-cancel");

        waitForToast("支付失败:按了取消键或等待超时");
        assertEquals("04", gateway.getOrders().get("1100000000001").get("status").getAsString());
        // The front's order is found through the waybill's mer_order_id, and its payState is 0
        // because it was never paid.
        assertEquals("0", frontOrderOf(gateway.getOrders().get("1100000000001").get("mer_order_id").getAsString()).get("payState"));
    }

    @Test
    public void paymentWhoseReplyIsLostIsReportedAsFailedAndLeavesTheWaybillUnpaid() throws Exception {
        // Set before the payment, so it applies to the requests the plugin sends.
        front.loseReplyTo("21000540");
        payByCard("1100000000001", "ic");

        // The expected text is built from the plugin's own empty-response string resource, so the
        // test follows whatever that resource says.
        waitForToast("支付失败:" + RuntimeEnvironment.getApplication().getString(com.chinaums.mposplugin.R.string.umsmpospi_empty_response));
        assertTrue(plugin.get().isFinishing());
        assertEquals("04", gateway.getOrders().get("1100000000001").get("status").getAsString());
        assertEquals(0, gateway.getSales().size());
        // the front approved the chip's ARQC, but no TC completed the sale
        Map<String, String> approved = frontOrderOf(gateway.getOrders().get("1100000000001").get("mer_order_id").getAsString());
        assertEquals("1", approved.get("payState"));
        assertEquals(null, approved.get("tc"));
    }

    @Test
    public void waybillOfAMerchantTheGatewayDoesNotSignForStopsBeforeThePlugin() throws Exception {
        // the waybill is settled to another merchant's terminal, which the gateway does not serve
        JsonObject waybill = gateway.getOrders().get("1100000000001");
        // Edits the gateway's live waybill object, so the app's next lookups see the other
        // merchant and terminal.
        waybill.addProperty("liquidate_tenantno", "898999999999999");
        waybill.addProperty("liquidate_posno", "99999999");
        openWaybill("1100000000001", "ic");
        Screens.choosePayType(detail, R.id.pay_card);

        waitForToast("商户未开通收单服务：898999999999999");
        // Nothing is started on the application, so the plugin is never opened.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Read from the same object edited above, which is also the object the gateway holds.
        assertEquals("04", waybill.get("status").getAsString());
    }

    /** A chip card pays the waybill and its holder signs; the courier's reader prints. */
    private void payAndSign(String itemId) throws Exception {
        Plugin.signVoucher(payByCard(itemId, "ic"));
        waitForToast("支付成功");
        // Destroyed so that printVoucher can open a fresh plugin activity for the same order.
        plugin.destroy();
    }

    /** The voucher of the paid order that the plugin opens again: its signed slip is printed on the reader. */
    private List<String> printVoucher() throws Exception {
        // Lines printed before this call are skipped by taking the sublist that starts at this
        // count.
        int before = MESeriesDriver.printed().size();
        plugin = Plugin.open();
        final UmsMposActivity activity = plugin.get();
        final View voucher = waitForPage(activity, "page_electric_voucher");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return voucher.findViewById(com.chinaums.mposplugin.R.id.btn_singnature).getVisibility() == View.VISIBLE;
            }
        });
        voucher.findViewById(com.chinaums.mposplugin.R.id.btn_singnature).performClick();
        // Print is chosen here instead of unsend. The plugin then closes, and the wait below
        // treats that as the end of printing.
        waitForPage(activity, "page_electric_sign_msg").findViewById(com.chinaums.mposplugin.R.id.btn_sign_print).performClick();
        Plugin.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Returns only the lines printed by this call. The tests look in them for the slip's
        // title, the masked card and a final bitmap.
        return MESeriesDriver.printed().subList(before, MESeriesDriver.printed().size());
    }

    @Test
    public void voucherOfAnOrderPaidEarlierIsResuppliedAndPrinted() throws Exception {
        payAndSign("1100000000001");
        JsonObject sale = gateway.getSales().get(0);
        Bundle request = new Bundle();
        // The merchant, terminal and order ids are copied from the gateway's sale, so the service
        // can find the order that was just paid.
        request.putString("billsMID", sale.get("mer_id").getAsString());
        request.putString("billsTID", sale.get("term_id").getAsString());
        request.putString("orderId", sale.get("ums_order_id").getAsString());
        Plugin.Answer answer = new Plugin.Answer();
        // The answer comes back through Plugin.Answer and is awaited only after the plugin's print
        // has run.
        new MyService().showTransactionInfoAndSign(request, answer);

        List<String> printed = printVoucher();
        assertEquals("success", answer.await().getString("printStatus"));
        // Each printed line is compared whole, including its leading command text.
        assertTrue(printed.toString(), printed.contains("*text c 银联POS签购单"));
        assertTrue(printed.toString(), printed.contains("*text l 卡号:621700******0346"));
        // the holder's signature, kept with the order, printed as a picture
        assertTrue(printed.toString(), printed.get(printed.size() - 1).startsWith("*bitmap"));
    }

    /** 重打签购单 from the home menu, for the waybill. */
    private void reprint(String itemId) {
        GridView query = (GridView) main.findViewById(R.id.query_gridView);
        for (int i = 0; i < query.getAdapter().getCount(); i++) {
            // As in Prep.openPayout, every item with menu id rp gets clicked. The click's id
            // argument is the item's position.
            if ("rp".equals(((MainMenuItem) query.getAdapter().getItem(i)).getMenuId())) {
                query.performItemClick(null, i, i);
            }
        }
        RePrintActivity reprint = App.next(main, RePrintActivity.class);
        ((EditText) reprint.findViewById(R.id.edt_itemid)).setText(itemId);
        reprint.findViewById(R.id.btn_search).performClick();
    }

    @Test
    public void reprintFromTheMenuPrintsTheSlipOfTheWaybillsCardSale() throws Exception {
        // The earlier payment gives the reprint a sale to find.
        payAndSign("1100000000001");
        reprint("1100000000001");

        List<String> printed = printVoucher();
        // The toast comes after the print, so the test waits for it once printVoucher returns.
        waitForToast("签购单已补打");
        assertTrue(printed.toString(), printed.contains("*text l 卡号:621700******0346"));
    }

    @Test
    public void reprintOfAWaybillWithNoSaleSaysSoAndClosesItsProgress() throws Exception {
        // Logs in without paying, so the waybill has no sale to reprint.
        main = App.toHome("10001", "123456");
        reprint("1100000000001");

        assertEquals("当前日期无交易记录", Screens.waitForHint());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Passes for any dialog that is not a progress dialog or is no longer showing. A
            // progress dialog left open therefore fails the test.
            assertTrue(!(dialog instanceof ProgressDialog) || !dialog.isShowing());
        }
    }
}
