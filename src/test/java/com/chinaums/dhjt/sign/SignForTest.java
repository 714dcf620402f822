/*
 * Covers signing for a single waybill: finding it by camera scan or typed number, checking the
 * detail screen, and paying by cash or receive-QR code. The outcome is read back from the
 * gateway's orders and sales. It also checks the amount limits set by an order's modify_amt, a
 * cash payment with no amount typed, QR polling after a pause and resume, and the lookup of an
 * unknown waybill. Each test starts a gateway and logs in, and the screens are advanced with the
 * Screens helpers.
 */
package com.chinaums.dhjt.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.PayCbActivity;
import com.chinaums.dhjt.activity.PayCbResultActivity;
import com.chinaums.dhjt.activity.PayForCashActivity;
import com.chinaums.dhjt.activity.PayTypeSelectActivity;
import com.chinaums.dhjt.activity.SendASignActivity;
import com.chinaums.dhjt.activity.SignForDetailActivity;
import com.chinaums.dhjt.utils.activity.CaptureActivity;
import com.google.gson.JsonObject;

import gateway.GatewayServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.App;
import testsupport.Gateway;
import testsupport.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SignForTest {

    /**
     * Kept so tests can read the orders and sales the gateway holds, and change an order before it
     * is looked up.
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
     * Searches the typed waybill on the given search screen and returns the detail screen that the
     * lookup starts. The modify_amt test calls it twice on one search screen.
     */
    private SignForDetailActivity detail(SendASignActivity send, String itemId) throws Exception {
        Screens.search(send, itemId);
        Screens.waitForStart(send);
        return App.next(send, SignForDetailActivity.class);
    }

    @Test
    public void scannedWaybillIsSignedForAndPaidInCash() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        ActivityController<SendASignActivity> sendScreen = Screens.open(main, "04", SendASignActivity.class);
        SendASignActivity send = sendScreen.get();

        send.findViewById(R.id.button_scan).performClick();
        // The search screen is paused while the capture screen is on top. It is resumed only after
        // the capture has finished and before the wait for the detail screen.
        sendScreen.pause();
        CaptureActivity capture = App.next(send, CaptureActivity.class);
        // The capture screen's private camera field is read by reflection to get its preview size,
        // so the barcode frame has the size the preview callback expects. The capture screen must
        // finish as soon as it decodes the frame.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(Scanner.barcodeFrame("1100000000001", size.width, size.height));
        assertTrue(capture.isFinishing());
        sendScreen.resume();

        Screens.waitForStart(send);
        SignForDetailActivity detail = App.next(send, SignForDetailActivity.class);
        assertEquals("王五", Screens.text(detail, R.id.suborder_detail_tv_addressee));
        assertEquals("未支付", Screens.text(detail, R.id.suborder_detail_tv_itemstatus));
        assertEquals("￥58.00", Screens.text(detail, R.id.suborder_detail_tv_money));
        // This waybill hides lv_current, while 1100000000002 shows it; the search history holds
        // the one scanned number.
        assertEquals(View.GONE, detail.findViewById(R.id.lv_current).getVisibility());
        ListView history = (ListView) send.findViewById(R.id.activity_search_lv);
        assertEquals(1, history.getAdapter().getCount());

        ((EditText) detail.findViewById(R.id.receipt_memo_edt)).setText("门卫代收");
        detail.findViewById(R.id.button_next_step).performClick();
        PayTypeSelectActivity payType = Screens.forResult(detail, PayTypeSelectActivity.class);
        assertEquals("￥58.00", Screens.text(payType, R.id.activity_paytype_sel_tv_money));
        payType.findViewById(R.id.pay_cash).performClick();
        payType.findViewById(R.id.button_ok).performClick();
        Screens.back(detail, payType);

        PayForCashActivity cash = Screens.forResult(detail, PayForCashActivity.class);
        ((EditText) cash.findViewById(R.id.input_money)).setText("100");
        // The change is 100 minus 58.00, shown as 42.00元.
        assertEquals("42.00元", Screens.text(cash, R.id.odd_change));
        cash.findViewById(R.id.button_signfor).performClick();
        Screens.back(detail, cash);

        Screens.waitForFinish(detail);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        JsonObject order = gateway.getOrders().get("1100000000001");
        assertEquals("03", order.get("status").getAsString());
        List<JsonObject> sales = gateway.getSales();
        assertEquals(1, sales.size());
        assertEquals("58.00", sales.get(0).get("amount").getAsString());
        assertEquals("01", sales.get(0).get("pay_type").getAsString());
        assertEquals("门卫代收", sales.get(0).get("memo").getAsString());
    }

    @Test
    public void receiveQrCodeIsShownAndTheVoucherFollowsThePayment() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        SendASignActivity send = Screens.open(main, "04", SendASignActivity.class).get();
        SignForDetailActivity detail = detail(send, "1100000000002");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lv_current).getVisibility());
        ((EditText) detail.findViewById(R.id.et_amount)).setText("100.00");
        Screens.choosePayType(detail, R.id.pay_cb);

        Screens.waitForStart(detail);
        final PayCbActivity qr = App.next(detail, PayCbActivity.class);
        assertEquals("100.00", Screens.text(qr, R.id.tv_money));
        assertEquals("1100000000002", Screens.text(qr, R.id.tv_itemid));
        assertTrue(((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable() != null);
        // Querying before anyone has paid must report the order as unpaid in an alert. After the
        // link is fetched, the QR screen finishes and the voucher shows the waybill, the amount
        // and a reference ending in N.
        qr.query(null);
        assertEquals("订单未支付", Screens.waitForAlert());

        Screens.payQrCode(qr.getIntent().getBundleExtra("data").getString("qrcode"));
        Screens.waitForFinish(qr);
        PayCbResultActivity voucher = App.next(qr, PayCbResultActivity.class);
        assertEquals("1100000000002", Screens.text(voucher, R.id.tv_itemid));
        assertEquals("100.00", Screens.text(voucher, R.id.tv_money));
        assertTrue(Screens.text(voucher, R.id.tv_ref).endsWith("N"));
        assertEquals("03", gateway.getOrders().get("1100000000002").get("status").getAsString());
        assertEquals("88", gateway.getSales().get(0).get("pay_type").getAsString());
    }

    @Test
    public void modifyAmtBoundsTheAmountCollected() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        SendASignActivity send = Screens.open(main, "04", SendASignActivity.class).get();
        // modify_amt 2: at most the amount due (36.80)
        SignForDetailActivity detail = detail(send, "1100000000003");
        ((EditText) detail.findViewById(R.id.et_amount)).setText("40");
        // An amount over the limit only shows a toast and starts no screen, while one within it
        // starts the pay type screen. Here 40 is above 36.80 and refused, and 30 passes.
        detail.findViewById(R.id.button_next_step).performClick();
        assertEquals("实收金额应小于等于应收金额", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).peekNextStartedActivity());
        ((EditText) detail.findViewById(R.id.et_amount)).setText("30");
        detail.findViewById(R.id.button_next_step).performClick();
        // getNextStartedActivity consumes the intent, and the detail screen is finished before the
        // next waybill is searched from the same search screen.
        assertEquals(PayTypeSelectActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.finish();

        // modify_amt 3: at least the amount due (120.50)
        gateway.getOrders().get("1100000000002").addProperty("modify_amt", "3");
        // modify_amt is set on the gateway order before the lookup, so the detail screen applies
        // the new rule: 100 is below 120.50 and refused, and 130 is accepted.
        detail = detail(send, "1100000000002");
        ((EditText) detail.findViewById(R.id.et_amount)).setText("100");
        detail.findViewById(R.id.button_next_step).performClick();
        assertEquals("实收金额应大于等于应收金额", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).peekNextStartedActivity());
        ((EditText) detail.findViewById(R.id.et_amount)).setText("130");
        detail.findViewById(R.id.button_next_step).performClick();
        assertEquals(PayTypeSelectActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cashWithNoAmountTypedShowsTheHint() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        SignForDetailActivity detail = Screens.signFor(main, "1100000000001");
        Screens.choosePayType(detail, R.id.pay_cash);
        PayForCashActivity cash = Screens.forResult(detail, PayForCashActivity.class);
        cash.findViewById(R.id.button_signfor).performClick();
        assertEquals("输入金额有误，请重新输入！", Screens.waitForHint());
        assertFalse(cash.isFinishing());
    }

    @Test
    public void receiveQrCodeKeepsPollingAfterThePageIsLeftAndResumed() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        SignForDetailActivity detail = Screens.signFor(main, "1100000000002");
        Screens.choosePayType(detail, R.id.pay_cb);
        Screens.waitForStart(detail);
        ActivityController<PayCbActivity> qrScreen =
                Robolectric.buildActivity(PayCbActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        PayCbActivity qr = qrScreen.get();
        qrScreen.pause().resume();

        Screens.payQrCode(qr.getIntent().getBundleExtra("data").getString("qrcode"));
        Screens.waitForFinish(qr);
        App.next(qr, PayCbResultActivity.class);
    }

    @Test
    public void unknownWaybillShowsTheGatewaysMessage() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        SendASignActivity send = Screens.open(main, "04", SendASignActivity.class).get();
        Screens.search(send, "1100000000099");
        assertEquals("查询失败:运单不存在：1100000000099", Screens.waitForHint());
        assertNull(shadowOf(send).peekNextStartedActivity());
        assertEquals(0, ((ListView) send.findViewById(R.id.activity_search_lv)).getAdapter().getCount());
    }
}
