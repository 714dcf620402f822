/*
 * Exercises UmsPayManager under Robolectric: its init, the immediate rejection of malformed
 * requests, and order queries answered in the background by the FrontRule's front. Every answer
 * reaches the test through one listener that stores the Bundle in an AtomicReference, so a
 * callback from another thread is seen by the test thread. Synchronous cases read the reference
 * directly, and asynchronous ones poll it with FrontRule.await. An answer carries resultStatus and
 * resultInfo plus a ums_response JSON whose codes are parsed with Gson.
 */
package com.chinaums.mposplugin;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.chinaums.mposplugin.aar.IUmsPayListener;
import com.chinaums.mposplugin.aar.UmsPayManager;
import com.chinaums.mposplugin.service.UploadEleSignatureService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UmsPayManagerTest {
    @Rule
    public FrontRule front = new FrontRule();

    private Application app;
    private final AtomicReference<Bundle> result = new AtomicReference<Bundle>();
    private final IUmsPayListener listener = new IUmsPayListener() {
        @Override
        public void onReturnResult(Bundle bundle) {
            result.set(bundle);
        }
    };

    @Before
    public void setUp() {
        // The singleton is initialised again before every test. The init test reads the effects of
        // this call, including the service start recorded by the shadow application.
        app = RuntimeEnvironment.getApplication();
        UmsPayManager.getInstance().init(app);
    }

    @Test
    public void initSetsUpThePluginAndStartsTheSignatureUpload() {
        assertTrue(UmsPayManager.getInstance().isInited());
        assertEquals("127.0.0.1", ConfigManager.getConfig("front.host"));
        // Robolectric records startService calls without running them, so the next started service
        // intent shows what init launched.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadEleSignatureService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void invalidRequestIsAnsweredAtOnceWithTheFailureAndUmsResponse() {
        Bundle request = new Bundle();
        request.putString("functionType", "ums.trade.query.order.x4o1jmkb");
        request.putString("billsMID", "898310148160568");
        request.putString("orderId", "201812140000000001");

        // umspay returns true even though the request fails validation. The failure reaches the
        // listener before umspay returns, which is why result is read below without waiting.
        assertTrue(UmsPayManager.getInstance().umspay(app, request, listener));

        Bundle answer = result.get();
        assertEquals("fail", answer.getString("resultStatus"));
        assertEquals("[billsTID]:不能为空", answer.getString("resultInfo"));
        JsonObject json = JsonParser.parseString(answer.getString("ums_response")).getAsJsonObject();
        assertEquals("ums.trade.query.order.x4o1jmkb", json.get("business_id").getAsString());
        assertEquals(Const.MAIN.PARAM_ERROR.getCode(), json.get("main_code").getAsString());
        assertEquals(Const.SUB.PARAM_ERROR_F.getCode(), json.get("sub_code").getAsString());
        // Parameter errors carry sub_code_platform 03, while the front's business error in the
        // last test carries 02.
        assertEquals("03", json.get("sub_code_platform").getAsString());
    }

    @Test
    public void umsRequestJsonIsCheckedLikeBundleFields() {
        Bundle request = new Bundle();
        // Fields nested under data in the ums_request JSON get the same checks as Bundle fields.
        // Here billsTID is 0001, four characters, so the 8-character rule fails.
        request.putString("ums_request", "{\"business_id\":\"ums.trade.query.order.x4o1jmkb\","
                + "\"data\":{\"billsMID\":\"898310148160568\",\"billsTID\":\"0001\",\"orderId\":\"201812140000000001\"}}");

        UmsPayManager.getInstance().umspay(app, request, listener);

        assertEquals("[billsTID]:长度必须为8位", result.get().getString("resultInfo"));
    }

    @Test
    public void backgroundOrderQueryReturnsTheOrderState() throws Exception {
        UmsPayManager.getInstance().getQueryOrderInfo(query("201812140000000001"), app, listener);

        // getQueryOrderInfo answers on another thread, so the test polls the shared reference
        // until the listener fills it.
        Bundle answer = FrontRule.await(result);
        assertNotNull(answer);
        assertEquals("success", answer.getString("resultStatus"));
        assertEquals("0", answer.getString("payState"));
        assertEquals("1250", answer.getString("Amount"));
        assertEquals("DH20181214000001", answer.getString("merOrderId"));
        // pAccount comes back masked, so the test only checks that it contains an asterisk.
        assertTrue(answer.getString("pAccount").contains("*"));
        JsonObject json = JsonParser.parseString(answer.getString("ums_response")).getAsJsonObject();
        assertEquals(Const.MAIN.SUCCESS.getCode(), json.get("main_code").getAsString());
        assertEquals("201812140000000001", json.getAsJsonObject("data").get("orderId").getAsString());
    }

    @Test
    public void unknownOrderReportsTheFrontsBusinessError() throws Exception {
        // This orderId differs from the one in the success case, and the front answers it with a
        // business error. The manager passes that error through as resultInfo and as sub_code
        // 1001.
        UmsPayManager.getInstance().getQueryOrderInfo(query("201812149999999999"), app, listener);

        Bundle answer = FrontRule.await(result);
        assertEquals("fail", answer.getString("resultStatus"));
        assertEquals("订单不存在", answer.getString("resultInfo"));
        JsonObject json = JsonParser.parseString(answer.getString("ums_response")).getAsJsonObject();
        assertEquals("1001", json.get("sub_code").getAsString());
        assertEquals("02", json.get("sub_code_platform").getAsString());
    }

    static Bundle query(String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString("billsMID", "898310148160568");
        bundle.putString("billsTID", "00000001");
        bundle.putString("orderId", orderId);
        return bundle;
    }
}
