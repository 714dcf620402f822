/*
 * Reads card data through the payment plugin in two ways: from the app's balance screen reached
 * through the home menu, and from a direct UmsPayManager request. Every test has the gateway
 * started and the plugin bound. The system property reader.card picks the card the reader
 * presents; each test sets it and tearDown clears it. In both tests the plugin screen is opened
 * and a reader paired, and then the test waits on the screen's text or on the listener's bundle.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.chinaums.dhjt.activity.BalanceQueryActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.chinaums.mposplugin.FrontRule;
import com.chinaums.mposplugin.aar.IUmsPayListener;
import com.chinaums.mposplugin.aar.UmsPayManager;
import com.chinaums.mposplugin.activity.UmsMposActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.App;
import testsupport.Gateway;
import testsupport.Plugin;

/** What the plugin reads from the card the holder presents: its balance (the app's 余额查询) and its number. */
@RunWith(RobolectricTestRunner.class)
public class CardInfoTest {

    @Rule
    public FrontRule frontRule = new FrontRule();

    @Before
    public void setUp() throws Exception {
        Gateway.start();
        Plugin.bind();
    }

    @After
    public void tearDown() {
        // The property is JVM-wide, so it is cleared first, before the plugin and gateway go down,
        // to keep one test's card from reaching the next.
        System.clearProperty("reader.card");
        Plugin.close();
        Gateway.stop();
    }

    @Test
    public void balanceScreenShowsTheBalanceOfTheCardTheHolderPresents() throws Exception {
        System.setProperty("reader.card", "ic");
        MainActivity main = App.toHome("10001", "123456");
        GridView grid = (GridView) main.findViewById(R.id.query_gridView);
        ListAdapter menu = grid.getAdapter();
        // Clicks the query-menu item whose id is "ye"; with no match nothing starts, and
        // getNextStartedActivity below returns null.
        for (int i = 0; i < menu.getCount(); i++) {
            if ("ye".equals(((MainMenuItem) menu.getItem(i)).getMenuId())) {
                grid.performItemClick(null, i, i);
            }
        }
        // Robolectric does not launch the started activity itself, so the screen is built from the
        // intent that the click recorded.
        final BalanceQueryActivity screen = Robolectric.buildActivity(BalanceQueryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.btn_query).performClick();
        UmsMposActivity plugin = Plugin.open().get();
        Plugin.pairReader(plugin);

        // The balance arrives asynchronously; the test waits for non-empty text, then checks the
        // exact amount and that the plugin screen is finishing.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) screen.findViewById(R.id.tv_blance)).getText().length() > 0;
            }
        });
        assertEquals("5000.00", ((TextView) screen.findViewById(R.id.tv_blance)).getText().toString());
        assertTrue(plugin.isFinishing());
    }

    @Test
    public void cardNumberFunctionReturnsTheMaskedNumberOfTheSwipedCard() throws Exception {
        System.setProperty("reader.card", "debit");
        final AtomicReference<Bundle> result = new AtomicReference<Bundle>();
        DHJTApplication app = (DHJTApplication) RuntimeEnvironment.getApplication();
        // No screen is passed through here, so initMpos is called directly before the plugin is
        // used.
        app.initMpos();
        Bundle request = new Bundle();
        request.putString("functionType", "ums.trade.card.num.get.o5ha1e8n");
        request.putString("billsMID", "898150100000001");
        request.putString("billsTID", "15010001");
        // the ME30 reader takes a card read for an order id of 12 characters or more
        request.putString("orderId", "201812140000000009");
        // umspay must return true; the answer comes later through the listener, which passes the
        // bundle to FrontRule.await through the AtomicReference.
        assertTrue(UmsPayManager.getInstance().umspay(app, request, new IUmsPayListener() {
            @Override
            public void onReturnResult(Bundle bundle) {
                result.set(bundle);
            }
        }));
        Plugin.pairReader(Plugin.open().get());

        Bundle answer = FrontRule.await(result);
        assertEquals("success", answer.getString("resultStatus"));
        // The expected number keeps the first six and last four digits and masks the nine between
        // them.
        assertEquals("622202*********0128", answer.getString("cardNum"));
    }
}
