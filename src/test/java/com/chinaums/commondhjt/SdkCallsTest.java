/*
 * Drives the SDK through login, return-goods lookup, order placement and payment, split payment of
 * an electronic bill, day-report printing and disabling a CB order, each against a gateway server
 * that setUp starts before every test. It also checks that HttpAsyncConnection reports a dropped
 * connection as a failure. Every SDK call reports into a Calls recorder, and a test reads that
 * recorder's log by position, so the n-th await matches the n-th report from all calls that share
 * the recorder. setUp clears the static token and runs init, which must report outTime before a
 * test body runs. Assertions check the reported JSON or Bundle and also the sales and orders the
 * gateway recorded.
 */
package com.chinaums.commondhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;

import com.chinaums.commondhjt.model.Action;
import com.chinaums.commondhjt.model.ArtificialSendCallback;
import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.commondhjt.model.DHJTCallBack;
import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.model.PayOrderCallBack;
import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.service.ReturnQueryAndLoginCallBack;
import com.chinaums.commondhjt.utils.KeyUtil;
import com.chinaums.commondhjt.utils.MD5Tool;
import com.chinaums.mposplugin.FrontRule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newland.me.MESeriesDriver;

import gateway.GatewayServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Gateway;
import testsupport.Plugin;

/** The SDK's calls that no screen of the app makes, as a caller makes them after init, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    @Rule
    public FrontRule frontRule = new FrontRule();

    /**
     * Set by setUp each test; its getSales and getOrders expose what the server recorded while the
     * test ran, in arrival order.
     */
    private GatewayServer gateway;
    /**
     * The instance from getInstance is used for every call in a test, and setUp re-runs init on it
     * before each test.
     */
    private final DHJTManager sdk = DHJTManager.getInstance();

    /** Records what the SDK reports, whichever callback type a call takes. */
    static class Calls extends PayOrderCallBack implements ClientCallback, QueryCallBack, ArtificialSendCallback,
            ReturnQueryAndLoginCallBack, LoggingTimeout, DHJTCallBack {
        /**
         * Every callback appends exactly one entry in arrival order, and await(n) indexes into
         * this list, so each call's number of reports must be known for later awaits to line up.
         */
        final List<String> log = new ArrayList<String>();
        /**
         * Holds the Bundle from the last success-style callback; fail callbacks leave it alone, so
         * after a failure it still holds the earlier Bundle.
         */
        Bundle bundle;

        private void add(String what) {
            log.add(what);
        }

        /**
         * String payloads are logged as "success " or "fail " followed by the payload, which
         * json() later parses from just after the first space.
         */
        public void success(String s) { add("success " + s); }
        public void fail(String s) { add("fail " + s); }
        public void onNetError() { add("netError"); }
        public void onSuccess(String s) { add("success " + s); }
        public void onFail(String s) { add("fail " + s); }
        /**
         * Payment success keeps the Bundle but logs only "paid", so tests read payment details
         * from the bundle field.
         */
        public void onPaySuccess(Bundle b) { bundle = b; add("paid"); }
        public void success(Bundle b) { bundle = b; add("success"); }
        /**
         * Bundle failures log only the "message" entry, which is why failing tests compare against
         * "fail " plus that message.
         */
        public void fail(Bundle b) { add("fail " + b.getString("message")); }
        public void onSuccess(Bundle b) { bundle = b; add("success"); }
        public void onFail(Bundle b) { add("fail " + b.getString("message")); }
        public void onNetError(String s) { add("netError"); }
        /**
         * Login success logs no payload; returnQueryAndLogin reports "login" first and then the
         * query result as a second entry.
         */
        public void onLoginSuccess(String s) { add("login"); }
        public void onLoginFail(String s) { add("loginFail " + s); }
        public void onQuerySuccess(Bundle b) { bundle = b; add("success"); }
        public void onQueryFail(Bundle b) { add("fail " + b.getString("message")); }
        /**
         * Timeout reports from init; setUp expects outTime as init's first report.
         */
        public void inTime() { add("inTime"); }
        public void outTime() { add("outTime"); }
        public void onError(String s) { add("error " + s); }

        /** Waits for the n-th report and returns it. */
        String await(int n) throws Exception {
            // n counts from 1, as setUp's await(1) reads the first report.
            return Gateway.awaitReport(log, n);
        }
    }

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
        // The token is a static field, so a login from an earlier test would survive into this
        // one; it is cleared before init.
        KeyUtil.TOKEN = null;
        Calls init = new Calls();
        sdk.init(RuntimeEnvironment.getApplication(), init);
        // A test body starts only after init has reported, and that report must be outTime.
        assertEquals("outTime", init.await(1));
    }

    @After
    public void tearDown() {
        // The plugin is closed before the gateway is stopped.
        Plugin.close();
        Gateway.stop();
    }

    /**
     * Builds login values for one account; the password goes in MD5-encoded, not as given, so
     * "000000" in wrongPasswordOnLoginSZ differs from the encoded "123456".
     */
    static ContentValues account(String account, String password) {
        ContentValues cv = new ContentValues();
        cv.put("shopname", "nmgyz");
        cv.put("account", account);
        cv.put("password", MD5Tool.encode(password));
        cv.put("osType", "01");
        return cv;
    }

    /**
     * Pairs alternate key and value, e.g. ("itemid", "3300000000009", "money", "25.50") gives two
     * entries; an odd count throws at pairs[i + 1].
     */
    private static ContentValues values(String... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put(pairs[i], pairs[i + 1]);
        }
        return cv;
    }

    /**
     * Drops the first word of a report, e.g. "success {...}" parses "{...}"; with no space,
     * indexOf gives -1 and the whole report is parsed.
     */
    private static JsonObject json(String report) {
        return JsonParser.parseString(report.substring(report.indexOf(' ') + 1)).getAsJsonObject();
    }

    /**
     * Uses its own recorder, so the calling test's Calls still starts counting at 1.
     */
    private void login() throws Exception {
        Calls calls = new Calls();
        sdk.loginSZ(account("10001", "123456"), calls);
        assertTrue(calls.await(1).startsWith("success"));
    }

    @Test
    public void eachLoginFormSignsInAndLogOutForgetsTheAccount() throws Exception {
        // One recorder serves all three logins, so their reports are awaited as 1, 2 and 3.
        Calls calls = new Calls();
        // The three-argument loginSZ must fill getLoggedData just as the two-argument form below
        // does.
        sdk.loginSZ(account("10002", "654321"), calls, false);
        assertEquals("李四", json(calls.await(1)).get("name").getAsString());
        assertEquals("包头昆区网点", sdk.getLoggedData().getAsString("sitename"));

        sdk.loginSZ(account("10001", "123456"), calls);
        assertEquals("10001", json(calls.await(2)).get("employeeid").getAsString());
        assertEquals("10001", sdk.getLoggedData().getAsString("account"));

        ContentValues cv = account("10002", "654321");
        cv.put("itemid", "1100000000002");
        sdk.loginAndQuery(cv, calls);
        assertEquals("赵六", json(calls.await(3)).get("addressee").getAsString());
        assertEquals("nmgyz", sdk.getLoggedData().getAsString("shopname"));

        // logOut keeps the keys of the logged data but each must now map to an empty string.
        sdk.logOut();
        for (String key : sdk.getLoggedData().keySet()) {
            assertEquals(key, "", sdk.getLoggedData().getAsString(key));
        }
    }

    @Test
    public void wrongPasswordOnLoginSZ() throws Exception {
        Calls calls = new Calls();
        sdk.loginSZ(account("10001", "000000"), calls);
        assertEquals("密码错误", json(calls.await(1)).get("msg").getAsString());
    }

    @Test
    public void returnGoodsQueryFindsTheOriginalSale() throws Exception {
        login();
        Calls calls = new Calls();
        // Before the original item is paid, the lookup by its R-prefixed id fails, naming the id
        // without the R.
        sdk.returnQuery("R1100000000001", calls);
        assertEquals("fail 原运单没有支付记录：1100000000001", calls.await(1));

        // Paying the original item here is what makes the same lookup succeed below.
        sdk.payInNormal("01", "1100000000001", values("memo", "当面付清"), calls);
        assertEquals("paid", calls.await(2));
        ContentValues cv = account("10001", "123456");
        cv.put("itemid", "R1100000000001");
        // This call yields two reports, login then the query result, hence awaits 3 and 4.
        sdk.returnQueryAndLogin(cv, calls);
        assertEquals("login", calls.await(3));
        assertEquals("success", calls.await(4));
        // The only sale so far is the payment above, and its reference fields must come back as
        // the original-sale fields in the bundle.
        JsonObject sale = gateway.getSales().get(0);
        assertEquals("1100000000001", calls.bundle.getString("orig_itemid"));
        assertEquals("58.00", calls.bundle.getString("amount"));
        assertEquals("01", calls.bundle.getString("orig_paytype"));
        assertEquals(sale.get("ref_no").getAsString(), calls.bundle.getString("orig_refno"));
        assertEquals(sale.get("mer_order_id").getAsString(), calls.bundle.getString("mer_order_id_orig"));
    }

    @Test
    public void placedOrdersArePaidByPayOrderAndListedInTheBatchResult() throws Exception {
        login();
        Calls calls = new Calls();
        sdk.placeInNormal("01", values("itemid", "1100000000001"), calls);
        assertTrue(calls.await(1).startsWith("success"));
        // payOrder takes no item id; it pays the order placed just before.
        sdk.payOrder(values("memo", "本人签收"), calls);
        assertEquals("paid", calls.await(2));

        // The quick placement carries its own amount, which shows up later as the second paid
        // record's money.
        sdk.placeInQuick("01", values("itemid", "3300000000009", "money", "25.50"), calls);
        assertTrue(calls.await(3).startsWith("success"));
        sdk.payOrder(values("paytype", "01"), calls);
        assertEquals("paid", calls.await(4));
        // Sales are kept in payment order: the normal placement is recorded with sign_type 01, the
        // quick one with 02.
        assertEquals("01", gateway.getSales().get(0).get("sign_type").getAsString());
        assertEquals("02", gateway.getSales().get(1).get("sign_type").getAsString());

        // Placed but never paid, so it is the only unpaid record below.
        sdk.placeInNormal("01", values("itemid", "1100000000003"), calls);
        assertTrue(calls.await(5).startsWith("success"));
        String today = GatewayServer.now("yyyyMMdd");
        // Both queries cover today only, with paging arguments 0 and 10; paid records come back in
        // payment order, two paid and one unpaid.
        sdk.queryBatchPayResult(today, today, 0, 10, Action.PAYSTATE.PAYED, calls);
        JsonObject paid = json(calls.await(6));
        assertEquals("2", paid.get("totalcount").getAsString());
        assertEquals("1100000000001", paid.getAsJsonArray("recordarray").get(0).getAsJsonObject().get("itemid").getAsString());
        assertEquals("25.50", paid.getAsJsonArray("recordarray").get(1).getAsJsonObject().get("money").getAsString());
        sdk.queryBatchPayResult(today, today, 0, 10, Action.PAYSTATE.UNPAY, calls);
        JsonObject unpaid = json(calls.await(7));
        assertEquals("1", unpaid.get("totalcount").getAsString());
        assertEquals("1100000000003", unpaid.getAsJsonArray("recordarray").get(0).getAsJsonObject().get("itemid").getAsString());
    }

    @Test
    public void eBillIsSplitAndPaidInParts() throws Exception {
        login();
        Calls calls = new Calls();
        // Pays 100.00 of the bill at once; afterwards the gateway marks the bill with status 04.
        sdk.payInSplit("01", values("itemid", "E20261201000001", "money", "100.00"), calls);
        assertEquals("paid", calls.await(1));
        assertEquals("04", gateway.getOrders().get("E20261201000001").get("status").getAsString());
        // Asks for a 50.00 part, which the following payOrder pays.
        sdk.splitQuery(values("itemid", "E20261201000001", "money", "50.00"), calls);
        assertTrue(calls.await(2).startsWith("success"));
        sdk.payOrder(values("paytype", "01"), calls);
        assertEquals("paid", calls.await(3));
        // The four-argument form with 0 pays 150.00, after which the bill's status is 03.
        sdk.payInSplit("01", 0, values("itemid", "E20261201000001", "money", "150.00"), calls);
        assertEquals("paid", calls.await(4));
        assertEquals("03", gateway.getOrders().get("E20261201000001").get("status").getAsString());
        // Each payment on the bill is recorded under the bill id with a running suffix: _1 for
        // 100.00, _2 for 50.00, then the 150.00 sale.
        assertEquals("E20261201000001_1", gateway.getSales().get(0).get("itemid").getAsString());
        assertEquals("E20261201000001_2", gateway.getSales().get(1).get("itemid").getAsString());
        assertEquals("50.00", gateway.getSales().get(1).get("amount").getAsString());
        assertEquals("150.00", gateway.getSales().get(2).get("amount").getAsString());

        // With the bill at status 03, a further split query fails.
        sdk.splitQuery(values("itemid", "E20261201000001"), calls);
        assertEquals("fail 电子账单已结清：E20261201000001", calls.await(5));
    }

    @Test
    public void daysReportIsPrintedOnThePairedReaderAndItsAnswerReachesTheCaller() throws Exception {
        login();
        Calls calls = new Calls();
        sdk.payInNormal("01", "1100000000001", values("memo", "当面付清"), calls);
        assertEquals("paid", calls.await(1));
        // The plugin is bound before printBalance, and the reader is paired only after the call is
        // issued, so the print request has to wait for the pairing.
        Plugin.bind();
        // Counts lines printed earlier, so only lines from this report are searched.
        int before = MESeriesDriver.printed().size();
        sdk.printBalance(GatewayServer.now("yyyyMMdd"), calls);
        Plugin.pairReader(Plugin.open().get());

        assertEquals("success", calls.await(2));
        assertEquals("success", calls.bundle.getString("resultStatus"));
        List<String> printed = MESeriesDriver.printed().subList(before, MESeriesDriver.printed().size());
        // The cash line shows one sale of 58.00, the payment made at the start of this test.
        assertTrue(printed.toString(), printed.contains("*text l 现金消费         1      58.00"));
    }

    @Test
    public void connectionDroppedWhileTheAnswerIsReadIsReportedAsAFailure() throws Exception {
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    // Reads the request before replying, so the reply only goes out after the post
                    // has been sent.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    // The headers promise 100 bytes of body but only one byte is sent before the
                    // socket closes, so reading the answer hits end of stream part way.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".getBytes("UTF-8"));
                    out.flush();
                    socket.close();
                    server.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        final List<String> log = new ArrayList<String>();
        // Posts directly, without the SDK, to the local server.
        new HttpAsyncConnection().post("http://127.0.0.1:" + server.getLocalPort() + "/", null,
                values("itemid", "1100000000001"), false, new HttpAsyncConnection.CallbackListener() {
                    public void callBack(String content) { log.add("answer " + content); }
                    public void onFail(String url, Throwable exception) { log.add("fail"); }
                });
        // The cut-off answer must reach onFail, not callBack.
        assertEquals("fail", Gateway.awaitReport(log, 1));
    }

    @Test
    public void splitQueryOfAnUnknownBill() throws Exception {
        login();
        Calls calls = new Calls();
        sdk.splitQuery(values("itemid", "E20261201999999"), calls);
        // An id the gateway has no bill for fails, naming that id.
        assertEquals("fail 电子账单不存在：E20261201999999", calls.await(1));
    }

    @Test
    public void disabledCbOrderCanNoLongerBePaid() throws Exception {
        login();
        Calls calls = new Calls();
        sdk.placeInNormal("CB", values("itemid", "1100000000002"), calls);
        // A CB placement answers with a qrcode URL, fetched below after the order is disabled.
        String qrcode = json(calls.await(1)).get("qrcode").getAsString();
        sdk.disableCBOrder("1100000000002", calls);
        assertTrue(calls.await(2).startsWith("success"));
        // Fetching the code after disabling must answer code "1", and the order must no longer
        // carry a qrcode field.
        InputStream in = new URL(qrcode).openStream();
        String reply = new String(in.readAllBytes(), "UTF-8");
        in.close();
        assertEquals("1", JsonParser.parseString(reply).getAsJsonObject().get("code").getAsString());
        assertFalse(gateway.getOrders().get("1100000000002").has("qrcode"));
        // A second disable finds no CB order left and fails.
        sdk.disableCBOrder("1100000000002", calls);
        assertEquals("fail 没有可作废的收款码订单：1100000000002", calls.await(3));
    }
}
