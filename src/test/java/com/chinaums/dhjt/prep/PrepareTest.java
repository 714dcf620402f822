/*
 * Drives the payout flow: search a waybill on the prepare screen, view it on the info screen,
 * confirm the payout and read the result screen. What the screens show is compared with the
 * gateway's order records. Searches and payouts answer asynchronously, so the helpers wait for a
 * started activity or for the result's status text before reading views. The search screen also
 * keeps a history list of the waybills found, which the last test drives through its adapter.
 */
package com.chinaums.dhjt.prep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.PrepareActivity;
import com.chinaums.dhjt.activity.PrepareInfoActivity;
import com.chinaums.dhjt.activity.PrepareResultActivity;
import com.chinaums.dhjt.beans.OrderBean;
import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayServer;
import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class PrepareTest {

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
     * This helper only types and clicks. It does not wait, so callers wait afterwards for a toast
     * or a started activity.
     */
    private static void query(PrepareActivity prepare, String itemid) throws Exception {
        ((EditText) prepare.findViewById(R.id.cet_itemid)).setText(itemid);
        prepare.findViewById(R.id.btn_search).performClick();
    }

    private static PrepareInfoActivity info(PrepareActivity prepare, String itemid) throws Exception {
        query(prepare, itemid);
        Prep.waitForStart(prepare);
        return App.next(prepare, PrepareInfoActivity.class);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Confirms the payout in the dialog and opens the result page once the gateway accepted it. */
    private static PrepareResultActivity pay(final PrepareInfoActivity info) throws Exception {
        // Called with a null view, this opens a confirm dialog. Pressing that dialog's confirm
        // button sends the payout.
        info.prepare(null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_confim).performClick();
        Prep.waitForStart(info);
        // The info screen closes itself once it has started the result screen.
        assertTrue(info.isFinishing());
        return result(App.next(info, PrepareResultActivity.class));
    }

    private static PrepareResultActivity result(final PrepareResultActivity result) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // tv_status stays empty until the result page has heard from the gateway, so empty
                // text means the page is not ready yet.
                return text(result, R.id.tv_status).length() > 0;
            }
        });
        return result;
    }

    @Test
    public void payoutFromTheHomeMenuPaysTheCardInTheMemo() throws Exception {
        PrepareActivity prepare = Prep.openPayout();
        // Spaces around and inside the number are dropped. The info screen shows, and the test
        // later pays, the gateway's order for 1100000000005.
        PrepareInfoActivity info = info(prepare, " 1100 0000 00005 ");
        assertEquals("吴九", text(info, R.id.tv_name));
        assertEquals("6221880000000005", text(info, R.id.tv_cardno));
        assertEquals("200.00", text(info, R.id.tv_money));
        assertEquals("未支付", text(info, R.id.tv_status));
        // A successful search adds exactly one row to the history list.
        assertEquals(1, ((ListView) prepare.findViewById(R.id.activity_search_lv)).getAdapter().getCount());

        ((EditText) info.findViewById(R.id.et_memo)).setText("五月货款");
        PrepareResultActivity result = pay(info);
        assertEquals("代付成功", text(result, R.id.tv_status));
        assertEquals("吴九", text(result, R.id.tv_accountname));
        assertEquals("6221880000000005", text(result, R.id.tv_account));
        assertEquals("200.00", text(result, R.id.tv_amount));
        assertEquals("内蒙古邮政速递", text(result, R.id.tv_logistics_name));

        // The gateway's live record after the payout carries the memo typed on the info screen. It
        // also carries the same transaction id that the result page shows.
        JsonObject order = gateway.getOrders().get("1100000000005");
        assertEquals("09", order.get("status").getAsString());
        assertEquals("6221880000000005", order.get("payout_account").getAsString());
        assertEquals("五月货款", order.get("payout_memo").getAsString());
        assertEquals(order.get("payout_transid").getAsString(), text(result, R.id.tv_trans_number));
    }

    @Test
    public void onlyUnpaidPayoutWaybillsCanBePaid() throws Exception {
        PrepareActivity prepare = Prep.openPayout();
        // Cleared so that the wait below can only see the toast raised by this search.
        ShadowToast.reset();
        query(prepare, "1100000000001");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("该订单非代付订单", ShadowToast.getTextOfLatestToast());
        // A refused search starts no screen and adds no history row.
        assertNull(shadowOf(prepare).getNextStartedActivity());
        assertEquals(0, ((ListView) prepare.findViewById(R.id.activity_search_lv)).getAdapter().getCount());

        PrepareInfoActivity info = info(prepare, "1100000000007");
        assertEquals("已支付", text(info, R.id.tv_status));
        // Kept so the test can show that tapping pay on an already paid waybill raises only a
        // toast and no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        info.prepare(null);
        assertEquals("订单状态不正确", ShadowToast.getTextOfLatestToast());
        assertEquals("no confirm dialog", before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resultShowsRefusedAndPendingPayouts() throws Exception {
        PrepareActivity prepare = Prep.openPayout();
        PrepareResultActivity refused = pay(info(prepare, "1100000000006"));
        assertEquals("代付失败", text(refused, R.id.tv_status));
        // After a refused payout, the gateway's status for this waybill reads 08.
        assertEquals("08", gateway.getOrders().get("1100000000006").get("status").getAsString());

        OrderBean pending = new OrderBean();
        pending.itemid = "1100000000007";
        pending.name = "钱十一";
        pending.cardno = "6228480000000007";
        pending.money = "80.00";
        // Opened straight from a bean with no payout behind it. The status and transaction number
        // the page shows therefore come from its own query, not from the bean.
        Intent intent = new Intent(prepare, PrepareResultActivity.class).putExtra("bean", pending);
        PrepareResultActivity result = result(Robolectric.buildActivity(PrepareResultActivity.class, intent).setup().get());
        assertEquals("状态未知", text(result, R.id.tv_status));
        assertEquals("20261201093000000007", text(result, R.id.tv_trans_number));
    }

    @Test
    public void historyKeepsOneRowPerWaybillAndSurvivesClearing() throws Exception {
        PrepareActivity prepare = Prep.openPayout();
        ListView list = (ListView) prepare.findViewById(R.id.activity_search_lv);
        info(prepare, "1100000000005");
        // Searching the same waybill twice still yields a single row, so these three searches give
        // two rows.
        info(prepare, "1100000000005");
        info(prepare, "1100000000007");
        assertEquals(2, list.getAdapter().getCount());

        // Rows are driven through adapter views. Deleting the first row leaves only the
        // 1100000000007 row, as the click below shows.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_del).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // Clicking a row refills the search field and searches again, which starts the info
        // screen.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("1100000000007", text(prepare, R.id.cet_itemid));
        Prep.waitForStart(prepare);
        assertEquals("1100000000007", ((OrderBean) App.next(prepare, PrepareInfoActivity.class)
                .getIntent().getSerializableExtra("data")).itemid);

        // Clearing empties the list, and the next search adds to it again.
        prepare.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, list.getAdapter().getCount());
        info(prepare, "1100000000005");
        assertEquals(1, list.getAdapter().getCount());
    }
}
