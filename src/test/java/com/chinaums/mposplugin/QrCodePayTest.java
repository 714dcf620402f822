/*
 * Pays 58.00 through umspay against the front run by FrontRule and the Gateway. setUp starts the
 * gateway, fixes a GPS position, initializes the plugin, and sets up the SDK, whose SignUtil gets
 * each request's sign from the gateway. pay builds and signs a request, calls umspay and builds
 * the plugin page from the started intent. showQrCode reads the bill's QR bitmap off that page and
 * decodes it with ZXing; a test can then pay that bill at the front's qrPay as the payer would.
 * The three tests cover a paid code, a code that expires, and a typed code the front refuses. Each
 * checks both the answer to the listener and the state of the front's orders.
 */
package com.chinaums.mposplugin;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.SignUtil;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.mposplugin.aar.IUmsPayListener;
import com.chinaums.mposplugin.aar.UmsPayManager;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.activity.MipcaActivityCapture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import testsupport.Gateway;
import testsupport.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR payments through umspay: C-scan-B (payType CSCANB), where the plugin shows the front's bill QR code and asks for its
 * state until the payer has paid it, and a payer's code typed by hand (POSMPAY).
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodePayTest {
    @Rule
    public FrontRule front = new FrontRule();

    /**
     * Destroyed in tearDown whether the page finished or not, before the gateway is stopped.
     */
    private ActivityController<UmsMposActivity> controller;
    private final AtomicReference<Bundle> result = new AtomicReference<Bundle>();

    @Before
    public void setUp() throws Exception {
        Gateway.start();
        // where the courier's phone is: the status query of a QR code is sent with it
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.84);
        fix.setLongitude(111.75);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation makes the shadow LocationManager report this fix as the latest GPS
        // position.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ((DHJTApplication) RuntimeEnvironment.getApplication()).initMpos();
        // the SDK, whose signing service (the gateway's) signs every plugin call
        DHJTManager.getInstance().init(RuntimeEnvironment.getApplication(), new LoggingTimeout() {
            public void inTime() {
            }

            public void outTime() {
            }

            public void onError(String err) {
            }
        });
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        Gateway.stop();
    }

    /** Asks umspay for a payment of 58.00 of the pay type, signed by the gateway as the SDK does; returns the plugin's activity. */
    private UmsMposActivity pay(String payType) throws Exception {
        final Bundle request = new Bundle();
        request.putString("payType", payType);
        request.putString("billsMID", "898150100000001");
        request.putString("billsTID", "15010001");
        // The amount is in hundredths: 5800 is the ¥58.00 the QR page shows.
        request.putString("amount", "5800");
        request.putString("merOrderId", "DH20240101000058");
        request.putString("operator", "10001");
        request.putString("memo", "代收货款");
        // functionType is put into the bundle only after signing, so the signed bundle does not
        // hold it.
        SignUtil.getUtil().sign(request, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String sign) {
                request.putString("sign", sign);
            }

            @Override
            public void onFail(String msg, Throwable err) {
                // A signing failure ends the test with the front's message.
                throw new AssertionError(msg);
            }
        });
        // The sign comes back asynchronously, and umspay must not run before the sign is in the
        // bundle.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return request.containsKey("sign");
            }
        });
        request.putString("functionType", "ums.trade.pay.wo8y2lsu");
        assertTrue(UmsPayManager.getInstance().umspay(RuntimeEnvironment.getApplication(), request, new IUmsPayListener() {
            @Override
            public void onReturnResult(Bundle bundle) {
                result.set(bundle);
            }
        }));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(UmsMposActivity.class, intent).setup();
        return controller.get();
    }

    /** Asks for a C-scan-B payment and returns the QR code that the plugin's page shows, as the payer's phone reads it. */
    private String showQrCode() throws Exception {
        final UmsMposActivity activity = pay("CSCANB");
        // The QR image appears only after the front has issued the bill, so the wait looks for a
        // BitmapDrawable in the image view.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView code = (ImageView) activity.findViewById(R.id.iv_qr_code);
                return code != null && code.getDrawable() instanceof BitmapDrawable;
            }
        });
        assertEquals("收款金额：¥58.00", ((TextView) activity.findViewById(R.id.tv_qr_code_amount)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        // Pixels are copied as ARGB ints row by row, the layout RGBLuminanceSource reads.
        // HybridBinarizer then produces the black-and-white bits that MultiFormatReader decodes
        // into the code's text.
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
    }

    private static JsonObject umsResponse(Bundle bundle) {
        return JsonParser.parseString(bundle.getString("ums_response")).getAsJsonObject();
    }

    @Test
    public void codePaidByThePayerEndsOnTheResultPage() throws Exception {
        String code = showQrCode();
        // The front's qrPay pays the decoded bill from wallet 13800000001; errCode 00 means the
        // payment went through.
        assertEquals("00", front.front().qrPay.payBill(code, "13800000001").get("errCode"));

        // the page asks for the bill's state four seconds after it shows the code
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final UmsMposActivity activity = controller.get();
        // The result page counts as ready once its fragment is added and its confirm button
        // exists.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFragmentManager().findFragmentByTag("page_posmpay_result") != null
                        && activity.findViewById(R.id.confirm) != null;
            }
        });
        assertEquals("58.00", ((TextView) activity.findViewById(R.id.amount)).getText().toString());
        assertEquals("微信支付", rowValue(activity, "支付方式"));
        activity.findViewById(R.id.confirm).performClick();

        // Pressing confirm hands the answer to the listener at once, so it is read without
        // waiting.
        Bundle answer = result.get();
        assertEquals("success", answer.getString("payStatus"));
        JsonObject json = umsResponse(answer);
        assertEquals(Const.MAIN.SUCCESS.getCode(), json.get("main_code").getAsString());
        // The front's order under the returned orderId is now paid, with payState 1, and keeps the
        // merchant order number from the request.
        Map<String, String> order = front.front().getOrders().get(answer.getString("orderId"));
        assertEquals("1", order.get("payState"));
        assertEquals("DH20240101000058", order.get("merOrderId"));
        // The wallet is at 14200 after the 5800 payment.
        assertEquals("14200", front.front().qrPay.wallet("13800000001").get("balance"));
        assertTrue(activity.isFinishing());
    }

    /** The value beside the label among the result page's rows. */
    private static String rowValue(UmsMposActivity activity, String label) {
        android.view.ViewGroup rows = (android.view.ViewGroup) activity.findViewById(R.id.container);
        // Scans the container's rows for the one whose key text equals the label and returns its
        // value text, or null if no row matches.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.key)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.value)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void codeLeftUnpaidForHalfAnHourExpiresAndTheCallerGetsACancel() throws Exception {
        showQrCode();

        // the code has been on the screen for half an hour, and nobody paid
        Fragment page = controller.get().getFragmentManager().findFragmentByTag("page_qr_code_present");
        // startTime is a private field of the QR page. Subtracting 30 * 60 * 1000 = 1,800,000 ms
        // makes the code appear to have been shown half an hour ago, without real waiting.
        Field shownAt = page.getClass().getDeclaredField("startTime");
        shownAt.setAccessible(true);
        shownAt.setLong(page, shownAt.getLong(page) - 30 * 60 * 1000L);
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the main looper by four seconds, enough for the page to check
                // the code again and raise its prompt.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The expiry prompt is a two-button dialog, and the wait ends once its no button
                // exists.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_prompt_two_no) != null;
            }
        });
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals("二维码已失效，是否重新获取？",
                ((TextView) expired.findViewById(R.id.txt_prompt_two_content_short)).getText().toString());
        // Declining a new code ends the payment: the caller gets a business error with sub code
        // CANCEL_BACK.
        expired.findViewById(R.id.btn_prompt_two_no).performClick();

        JsonObject json = umsResponse(result.get());
        assertEquals(Const.MAIN.BUSNESS_ERROR.getCode(), json.get("main_code").getAsString());
        assertEquals(Const.SUB.CANCEL_BACK.getCode(), json.get("sub_code").getAsString());
        // The only bill at the front is this test's, and its order is still unpaid, with payState
        // 0.
        Map<String, String> bill = front.front().qrPay.getBills().values().iterator().next();
        assertEquals("0", front.front().getOrders().get(bill.get("orderId")).get("payState"));
    }

    @Test
    public void payersCodeTypedByHandThatTheFrontRefusesEndsUnpaidWhenTheCourierGivesUp() throws Exception {
        final UmsMposActivity activity = pay("POSMPAY");
        // Opens the scanner page and picks manual entry; Scanner.close returns to the plugin page,
        // and idling lets the code input appear.
        ActivityController<MipcaActivityCapture> scanner = Scanner.open(activity);
        scanner.get().findViewById(R.id.btn_inputCode).performClick();
        Scanner.close(activity, scanner);
        shadowOf(Looper.getMainLooper()).idle();

        // a code that the payer's wallet never showed
        ((TextView) activity.findViewById(R.id.cet_authority_code)).setText("280000000000000001");
        activity.findViewById(R.id.btn_confirm).performClick();
        // Waiting for the give-up button means the front's refusal has arrived; alongside it the
        // page shows the error text and a scan-again option.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.give_up) != null;
            }
        });
        assertEquals("付款码无效或已使用，请顾客刷新付款码", ((TextView) activity.findViewById(R.id.errorInfo)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_again).getVisibility());
        activity.findViewById(R.id.give_up).performClick();

        Bundle answer = result.get();
        // Giving up answers fail with sub code QR01.
        assertEquals("fail", answer.getString("payStatus"));
        assertEquals("QR01", umsResponse(answer).get("sub_code").getAsString());
        for (Map<String, String> order : front.front().getOrders().values()) {
            // Any front order with this merchant order number must be unpaid; the loop also passes
            // when no such order exists.
            assertTrue(!"DH20240101000058".equals(order.get("merOrderId")) || "0".equals(order.get("payState")));
        }
    }
}
