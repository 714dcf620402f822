/*
 * Drives MposService through its binder, as an SDK client would. The service is created with
 * Robolectric and bound with the interface descriptor as the intent action. Each test sends one
 * transaction through Plugin.transact, which puts the answer Bundle into the shared
 * AtomicReference. The environment check and the refused query are read straight after transact,
 * while the background order query goes to the front started by FrontRule and is awaited.
 */
package com.chinaums.mposplugin;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.chinaums.mposplugin.service.MposService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import testsupport.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MposServiceTest {
    private static final String DESCRIPTOR = "com.chinaums.mposplugin.service.IUmsMposService";
    /**
     * Transaction codes are offsets from FIRST_CALL_TRANSACTION and must match the order of the
     * service's interface methods, or a different method runs.
     */
    private static final int SET_CONFIG = IBinder.FIRST_CALL_TRANSACTION + 4;
    private static final int SIGN_OUT = IBinder.FIRST_CALL_TRANSACTION + 15;

    @Rule
    public FrontRule front = new FrontRule();

    private IBinder binder;
    private final AtomicReference<Bundle> result = new AtomicReference<Bundle>();

    @Before
    public void bind() {
        MposService service = Robolectric.buildService(MposService.class).create().get();
        binder = service.onBind(new Intent(DESCRIPTOR));
    }

    @Test
    public void environmentCheckAnswersPluginTypeEnvironmentAndVersion() throws Exception {
        // The answer is read straight after transact, so this transaction answers before transact
        // returns.
        Plugin.transact(binder, SIGN_OUT, new Bundle(), result);

        Bundle answer = result.get();
        assertEquals("0", answer.getString("pluginType"));
        assertEquals("0", answer.getString("environment"));
        assertEquals(ConfigManager.getVersionName(), answer.getString("version"));
        JsonObject json = JsonParser.parseString(answer.getString("ums_response")).getAsJsonObject();
        assertEquals("ums.util.current.env.check.qfk1ok98", json.get("business_id").getAsString());
        // The JSON reports version 3.1.5 in its data, separately from the Bundle's version, which
        // follows ConfigManager.getVersionName().
        assertEquals("3.1.5", json.getAsJsonObject("data").get("version").getAsString());
    }

    @Test
    public void backgroundOrderQueryAnswersTheOrderState() throws Exception {
        // Starts from the query arguments UmsPayManagerTest builds, then adds the merchant order
        // number and asks for the background path.
        Bundle args = UmsPayManagerTest.query("");
        args.putString("merOrderId", "DH20181214000002");
        args.putString("functionType", "ums.trade.query.order.x4o1jmkb");
        args.putString("isRequestOnBackground", "1");
        Plugin.transact(binder, SET_CONFIG, args, result);

        Bundle answer = FrontRule.await(result);
        assertNotNull(answer);
        assertEquals("success", answer.getString("resultStatus"));
        assertEquals("201812140000000002", answer.getString("orderId"));
        assertEquals("1", answer.getString("payState"));
        // The front holds order DH20181214000002 under order id 201812140000000002, with payState
        // 1 and amount 3000.
        assertEquals("3000", answer.getString("Amount"));
    }

    @Test
    public void backgroundOrderQueryWithoutIdsIsRefusedBeforeTheFront() throws Exception {
        Bundle args = UmsPayManagerTest.query("");
        args.putString("functionType", "ums.trade.query.order.x4o1jmkb");
        args.putString("isRequestOnBackground", "1");
        Plugin.transact(binder, SET_CONFIG, args, result);

        // Without either id the service refuses at once: result is already set when transact
        // returns, and the front is never asked.
        Bundle answer = result.get();
        assertEquals("fail", answer.getString("resultStatus"));
        assertEquals("orderId与merOrderId不能都为空", answer.getString("resultInfo"));
    }
}
