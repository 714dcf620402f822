package com.chinaums.dhjt.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.dhjt.activity.SignForDetailActivity;
import com.chinaums.front.PaymentFront;
import com.chinaums.mposplugin.FrontRule;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.service.UploadEleSignatureService;
import com.google.gson.JsonObject;

import gateway.GatewayServer;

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
import org.robolectric.android.controller.ServiceController;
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
    private ActivityController<UmsMposActivity> plugin;
    private ServiceController<UploadEleSignatureService> uploads;
    private SignForDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
        front = frontRule.front();
        uploads = Plugin.bind();
    }

    @After
    public void tearDown() {
        System.clearProperty("reader.card");
        if (plugin != null) {
            plugin.destroy();
        }
        uploads.destroy();
        Gateway.stop();
    }

    /** Logs in and opens the waybill's sign-for screen, with the card the holder will present. */
    private void openWaybill(String itemId, String card) throws Exception {
        System.setProperty("reader.card", card);
        detail = Screens.signFor(App.toHome("10001", "123456"), itemId);
    }

    /** Pays the waybill by card: the plugin's activity that the payment opens. */
    private UmsMposActivity payByCard(String itemId, String card) throws Exception {
        openWaybill(itemId, card);
        Screens.chooseCard(detail);
        plugin = Plugin.open();
        return plugin.get();
    }

    @Test
    public void chipCardPaysTheWaybillAndTheCardholderSignsTheVoucher() throws Exception {
        UmsMposActivity activity = payByCard("1100000000001", "ic");

        final View voucher = Plugin.waitForPage(activity, "page_electric_voucher");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return voucher.findViewById(com.chinaums.mposplugin.R.id.btn_singnature).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("58.00", ((TextView) voucher.findViewById(com.chinaums.mposplugin.R.id.yhksk_accout)).getText().toString());
        ViewGroup rows = (ViewGroup) voucher.findViewById(com.chinaums.mposplugin.R.id.ll_basic_data);
        assertTrue(rows.getChildCount() > 5);
        voucher.findViewById(com.chinaums.mposplugin.R.id.btn_singnature).performClick();

        View signPage = Plugin.waitForPage(activity, "page_electric_sign");
        ViewGroup pad = (ViewGroup) signPage.findViewById(com.chinaums.mposplugin.R.id.dzqm_view);
        Plugin.sign(pad.getChildAt(pad.getChildCount() - 1));
        signPage.findViewById(com.chinaums.mposplugin.R.id.dzqm_signature_ok).performClick();

        View msgPage = Plugin.waitForPage(activity, "page_electric_sign_msg");
        msgPage.findViewById(com.chinaums.mposplugin.R.id.btn_sign_unsend).performClick();

        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        JsonObject order = gateway.getOrders().get("1100000000001");
        assertEquals("03", order.get("status").getAsString());
        JsonObject sale = gateway.getSales().get(0);
        assertEquals("02", sale.get("pay_type").getAsString());
        assertEquals("58.00", sale.get("amount").getAsString());
        assertEquals("621700******0346", sale.get("card_no").getAsString());
        final Map<String, String> paid = front.getOrders().get(sale.get("ums_order_id").getAsString());
        assertEquals("1", paid.get("payState"));
        assertEquals("1", paid.get("signState"));
        assertTrue(paid.get("signData").startsWith("iVBOR"));
        // the chip's data items for the slip, sent by the upload service
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return paid.containsKey("icRemarks") && paid.get("icRemarks").contains("ARQC");
            }
        });
    }

    private static void waitForToast(final String text) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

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

        waitForToast("支付失败:余额不足");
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
        assertEquals("0", frontOrderOf(gateway.getOrders().get("1100000000001").get("mer_order_id").getAsString()).get("payState"));
    }

    @Test
    public void paymentWhoseReplyIsLostIsReportedAsFailedAndLeavesTheWaybillUnpaid() throws Exception {
        front.loseReplyTo("21000540");
        payByCard("1100000000001", "ic");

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
        waybill.addProperty("liquidate_tenantno", "898999999999999");
        waybill.addProperty("liquidate_posno", "99999999");
        openWaybill("1100000000001", "ic");
        Screens.chooseCard(detail);

        waitForToast("商户未开通收单服务：898999999999999");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals("04", waybill.get("status").getAsString());
    }
}
