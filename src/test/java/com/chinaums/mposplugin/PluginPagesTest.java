/*
 * Tests the plugin's activity as the host app reaches it. setUp calls initMpos on DHJTApplication.
 * umspay fills in the function type and the merchant and terminal ids and asks UmsPayManager to
 * start the plugin. launch builds the UmsMposActivity from the intent that was started, and the
 * listener stores whatever the plugin returns. Answers that need the front run by FrontRule are
 * awaited, while answers given on a user action are read at once. tearDown destroys finished pages
 * so their broadcast receivers do not carry over into the next test.
 */
package com.chinaums.mposplugin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.mposplugin.aar.IUmsPayListener;
import com.chinaums.mposplugin.aar.UmsPayManager;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.service.MposService;
import com.chinaums.mposplugin.view.WheelView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import testsupport.Gateway;
import testsupport.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plugin's pages as the app reaches them: umspay (or the SDK's binder) starts UmsMposActivity. */
@RunWith(RobolectricTestRunner.class)
public class PluginPagesTest {
    /**
     * The merchant and terminal ids sent with every umspay request here; the seeded day-detail
     * order carries the same pair.
     */
    private static final String MID = "898310148160568";
    private static final String TID = "00000001";

    @Rule
    public FrontRule front = new FrontRule();

    private DHJTApplication app;
    /**
     * Kept so that tearDown can destroy the activity this test built.
     */
    private ActivityController<UmsMposActivity> controller;
    private final AtomicReference<Bundle> result = new AtomicReference<Bundle>();
    /**
     * The AtomicReference lets an answer delivered on another thread be seen by the test thread.
     */
    private final IUmsPayListener listener = new IUmsPayListener() {
        @Override
        public void onReturnResult(Bundle bundle) {
            result.set(bundle);
        }
    };

    @Before
    public void setUp() {
        app = (DHJTApplication) RuntimeEnvironment.getApplication();
        app.initMpos();
    }

    private UmsMposActivity umspay(String functionType, Bundle request) {
        request.putString("functionType", functionType);
        request.putString("billsMID", MID);
        request.putString("billsTID", TID);
        // true only means UmsPayManager accepted the request; the page itself is built by launch.
        assertTrue(UmsPayManager.getInstance().umspay(app, request, listener));
        return launch();
    }

    private UmsMposActivity launch() {
        // The next started activity must be UmsMposActivity; setup then takes a page built from
        // that same intent through to resumed.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UmsMposActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(UmsMposActivity.class, intent).setup();
        return controller.get();
    }

    /** A finished page is destroyed, as Android does, so its receivers leave the process-wide broadcast manager. */
    @After
    public void tearDown() {
        // isFinishing is true once the page has handed its answer back; only such pages are
        // destroyed here.
        if (controller != null && controller.get().isFinishing()) {
            controller.destroy();
        }
    }

    private static JsonObject umsResponse(Bundle bundle) {
        return JsonParser.parseString(bundle.getString("ums_response")).getAsJsonObject();
    }

    @Test
    public void orderQueryPageReturnsTheOrderToTheCallersListener() throws Exception {
        Bundle request = new Bundle();
        // orderId is left empty and merOrderId is set, so the order is looked up by the merchant's
        // order number.
        request.putString("orderId", "");
        request.putString("merOrderId", "DH20181214000001");
        UmsMposActivity activity = umspay("ums.trade.query.order.x4o1jmkb", request);

        Bundle answer = FrontRule.await(result);
        assertNotNull(answer);
        assertEquals("success", answer.getString("resultStatus"));
        assertEquals("201812140000000001", answer.getString("orderId"));
        assertEquals("0", answer.getString("payState"));
        assertEquals("1250", answer.getString("Amount"));
        assertEquals("20181214103000", answer.getString("dealDate"));
        // The answer that reaches the caller carries no functioncode key.
        assertFalse(answer.containsKey("functioncode"));
        assertEquals(Const.MAIN.SUCCESS.getCode(), umsResponse(answer).get("main_code").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dayDetailListShowsTodaysTransactionsOfTheTimeRangeAndOneInDetail() throws Exception {
        // Seeds the front with an order stamped now in yyyyMMddHHmmss, so it belongs to today
        // while the other seeded orders are of another day. An amount of 8800 is shown later as
        // 88.00, which is 8800 / 100.
        Map<String, String> order = new HashMap<String, String>();
        order.put("orderId", "201812140000000009");
        order.put("merOrderId", "DH20181214000009");
        order.put("billsMID", MID);
        order.put("billsTID", TID);
        order.put("merchantName", "测试快递网点");
        order.put("amount", "8800");
        order.put("payState", "1");
        order.put("txnType", "SALE");
        order.put("posSeqId", "000188");
        order.put("platTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        front.front().addOrder(order);
        // An empty Bundle is enough: umspay supplies the function type, MID and TID.
        final UmsMposActivity activity = umspay("ums.trade.query.order.detial.1wefg5hn", new Bundle());
        // the page opens once the merchant's info has come back from the front, on the network task's thread
        Plugin.waitForPage(activity, "page_query_order_detial");
        assertEquals("当日交易明细查询", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());

        // Picking a start of 00:00 and an end of 23:59 spans the whole day for the query.
        activity.findViewById(R.id.tv_startTime).performClick();
        pickTime(0, 0);
        activity.findViewById(R.id.tv_endTime).performClick();
        pickTime(23, 59);
        final ListView list = (ListView) activity.findViewById(R.id.order_listView);
        // The list is ready once it holds more than the header and footer rows, which means at
        // least one order.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 2;
            }
        });
        // header, the one order of today (the seeded orders are of another day), footer
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is the first order after the header.
        View item = list.getAdapter().getView(1, null, list);
        assertEquals("¥88.00", ((TextView) item.findViewById(R.id.tv_amount)).getText().toString());

        item.findViewById(R.id.ll_order_list).performClick();
        // Idling the main looper runs the fragment change the click scheduled, before the detail
        // page is looked up by tag.
        shadowOf(activity.getMainLooper()).idle();
        View detail = activity.getFragmentManager().findFragmentByTag("page_query_order_detial_info").getView();
        // The detail page shows 8800 as 88.00元, payState 1 as 支付成功, txnType SALE as 消费, and
        // posSeqId as the voucher number.
        assertEquals("88.00元", ((TextView) detail.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals("支付成功", ((TextView) detail.findViewById(R.id.tv_paystatus)).getText().toString());
        assertEquals("消费", ((TextView) detail.findViewById(R.id.tv_paytype)).getText().toString());
        assertEquals("000188", ((TextView) detail.findViewById(R.id.tv_voucherNo)).getText().toString());

        // The first back press only leaves the detail page; the list page is on top again and the
        // caller has no answer yet.
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("page_query_order_detial",
                activity.getFragmentManager().findFragmentById(R.id.umsmpospi_page_container).getTag());
        assertEquals(null, result.get());

        // The second back press leaves the plugin, which answers success under this business id
        // and finishes.
        activity.onBackPressed();
        JsonObject json = umsResponse(result.get());
        assertEquals("ums.trade.query.order.detial.1wefg5hn", json.get("business_id").getAsString());
        assertEquals(Const.MAIN.SUCCESS.getCode(), json.get("main_code").getAsString());
        assertTrue(activity.isFinishing());
    }

    private static void pickTime(int hour, int minute) {
        // The time picker is taken to be the most recently shown dialog; its wheels are set
        // directly and then confirmed.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) picker.findViewById(R.id.min)).setCurrentItem(minute);
        picker.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void closingThePageBeforeAnyQueryReturnsAUserCancel() throws Exception {
        UmsMposActivity activity = umspay("ums.trade.query.order.detial.1wefg5hn", new Bundle());
        Plugin.waitForPage(activity, "page_query_order_detial");

        // Backing out before any query answers with a business error whose sub code is
        // CANCEL_BACK, then finishes.
        activity.findViewById(R.id.head_back).performClick();

        JsonObject json = umsResponse(result.get());
        assertEquals(Const.MAIN.BUSNESS_ERROR.getCode(), json.get("main_code").getAsString());
        assertEquals(Const.SUB.CANCEL_BACK.getCode(), json.get("sub_code").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionCheckReportsTheNewerReleaseOfTheFront() throws Exception {
        umspay("ums.util.current.ver.check.lfgnek01", new Bundle());

        Bundle answer = FrontRule.await(result);
        assertNotNull(answer);
        assertEquals("success", answer.getString("resultStatus"));
        assertEquals("1", answer.getString("status"));
        // The front offers release 3.2.0, which the answer splits into major, sub and minor parts,
        // with status 1 and a download path on the front's port.
        assertEquals("3.2.0", answer.getString("majorVersion") + "." + answer.getString("subVersion") + "." + answer.getString("minVersion"));
        assertEquals("http://127.0.0.1:18461/mposplugin-3.2.0.apk", answer.getString("downloadPath"));
        assertEquals("ums.util.current.ver.check.lfgnek01", umsResponse(answer).get("business_id").getAsString());
    }

    @Test
    public void versionCheckThroughTheSdkServiceAnswersItsCallback() throws Exception {
        // The service's own callback fills its own reference, and the umspay listener's result
        // must stay null.
        AtomicReference<Bundle> serviceResult = new AtomicReference<Bundle>();
        MposService service = Robolectric.buildService(MposService.class).create().get();
        IBinder binder = service.onBind(new Intent("com.chinaums.mposplugin.service.IUmsMposService"));
        // FIRST_CALL_TRANSACTION + 8 asks for the version check, which starts the plugin page;
        // launch then builds that page from the started intent.
        Plugin.transact(binder, IBinder.FIRST_CALL_TRANSACTION + 8, new Bundle(), serviceResult);
        UmsMposActivity activity = launch();

        Bundle answer = FrontRule.await(serviceResult);
        assertNotNull(answer);
        assertEquals("1", answer.getString("status"));
        assertEquals(null, result.get());
        assertTrue(activity.isFinishing());
        // Once the check has answered, the state machine no longer reports itself as working.
        assertFalse(StateMachineManager.getInstance().isWorking());
    }
}
