/*
 * Calls the older user and order API classes directly against the local gateway and checks the
 * JSON each one hands to its callback. Every call delivers its reply to the shared listener, which
 * stores it in result. reply() polls until that field is set and then parses it, so each test
 * makes exactly one call before reading. The gateway is started before the app launches and is
 * stopped after each test.
 */
package com.chinaums.dhjt.api;

import static org.junit.Assert.assertEquals;

import com.chinaums.dhjt.api.impl.OrderApiImpl;
import com.chinaums.dhjt.api.impl.UserApiImpl;
import com.chinaums.dhjt.api.net.HttpAsyncConnection;
import com.google.gson.JsonObject;

import gateway.GatewayServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;
import testsupport.Gateway;

/** The older login and quick query, posted to UrlBase as the start page sets it from app.properties. */
@RunWith(RobolectricTestRunner.class)
public class LegacyApiTest {

    private GatewayServer gateway;
    /**
     * Starts as null in each test, because JUnit builds a new instance for every test method.
     * reply() waits for it to become non-null.
     */
    private String result;

    private final HttpAsyncConnection.CallbackListener listener = new HttpAsyncConnection.CallbackListener() {
        @Override
        public void callBack(String reply) {
            result = reply;
        }
    };

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
        App.launch();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    private JSONObject reply() throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result != null;
            }
        });
        return new JSONObject(result);
    }

    @Test
    public void loginAnswersTheAccount() throws Exception {
        new UserApiImpl().login("nmgyz", "10002", "654321", "03", "15", "4.4.5.2", "robolectric", listener);
        JSONObject reply = reply();
        assertEquals(reply.toString(), 0, reply.getInt("code"));
        assertEquals("李四", reply.getString("name"));
        assertEquals("04;05;97;xj;", reply.getString("authList"));
    }

    @Test
    public void quickQueryPlacesTheWaybill() throws Exception {
        new OrderApiImpl().quickQuery("10001", "1100000000003", "30.00", listener);
        JSONObject reply = reply();
        assertEquals(reply.toString(), 0, reply.getInt("code"));
        assertEquals("30.00", reply.getString("money"));
        // This is the gateway's own record of the waybill, keyed by the number the query sent. Its
        // seqno must equal the one in the reply, which ties the reply to the stored order.
        JsonObject order = gateway.getOrders().get("1100000000003");
        assertEquals(order.get("seqno").getAsString(), reply.getString("seqno"));
        assertEquals("02", order.get("sign_type").getAsString());
    }
}
