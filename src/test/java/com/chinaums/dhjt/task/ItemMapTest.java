/*
 * Follows a waybill from the dispatch sign-for search to its map. The courier's position is set
 * before login and the parcel is searched by item id. Its address icon then opens ItemMapActivity.
 * The test waits for the distance that screen computes, lets delayed work run, and checks the
 * address and the rounded distance.
 */
package com.chinaums.dhjt.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.ItemMapActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.SendASignActivity;
import com.chinaums.dhjt.activity.SignForDetailActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class ItemMapTest {

    @Before
    public void setUp() throws Exception {
        Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    @Test
    public void addressOfTheParcelOpensTheMapWithTheDistance() throws Exception {
        // The fix is set before login, so it is already known when the map screen asks for it.
        Courier.standAt(40.8300, 111.7000);
        MainActivity main = App.toHome("10002", "654321");
        Courier.tapMenu(main, R.id.home_gridView, "派件签收");
        final SendASignActivity search = App.next(main, SendASignActivity.class);
        ((EditText) search.findViewById(R.id.edt_itemid)).setText("1100000000001");
        search.findViewById(R.id.btn_search).performClick();
        // The search result comes from the gateway, so the test waits until the next activity has
        // been started.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(search).peekNextStartedActivity() != null;
            }
        });
        SignForDetailActivity detail = App.next(search, SignForDetailActivity.class);
        detail.findViewById(R.id.iv_address).performClick();

        final ItemMapActivity map = App.next(detail, ItemMapActivity.class);
        // Waits for the distance label to read 2.587 kilometres; the text is compared exactly,
        // digits and unit.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2.587公里".equals(((TextView) map.findViewById(R.id.distance)).getText().toString());
            }
        });
        // Advances the main looper's clock by three seconds, so work posted with a delay runs
        // before the other fields are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("内蒙古呼和浩特市新城区新华大街1号", ((TextView) map.findViewById(R.id.tv_address)).getText().toString());
        // The same distance shortened to one decimal: 2.587 gives 2.6km.
        assertEquals("2.6km", ((TextView) map.findViewById(R.id.tv_distance)).getText().toString());
    }
}
