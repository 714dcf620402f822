/*
 * Checks the history screen reached from the today statistics screen: the list it loads first,
 * widening the range with the date picker, the row menu, opening a row's detail, and paging with
 * load more and refresh. Each test records its sales in the gateway before openHistory logs in, so
 * the first request already sees them. Rows come newest first.
 */
package com.chinaums.dhjt.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.commondhjt.bean.HistoryBean;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.OrderDetailActivity;
import com.chinaums.dhjt.activity.StatHistoryActivity;
import com.chinaums.dhjt.activity.StatTodayActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import gateway.GatewayServer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class StatHistoryTest {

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
     * Logs in as 10001, opens today's statistics and presses its button_scan; the history activity
     * is the next one started.
     */
    private StatHistoryActivity openHistory() throws Exception {
        StatTodayActivity stat = StatFlow.openStatToday("10001", "123456");
        stat.findViewById(R.id.button_scan).performClick();
        return App.next(stat, StatHistoryActivity.class);
    }

    @Test
    public void listsAChosenDateRangeShowsTheMenuAndOpensTheDetail() throws Exception {
        // One sale yesterday and one three days ago; the first list shows only yesterday's, and
        // the other appears once the start date moves back three days.
        StatFlow.sale(gateway, "10001", "1100000000001", "58.00", "02", "100000000001", "01",
                StatFlow.day(-1, "yyyyMMdd") + "093000");
        StatFlow.sale(gateway, "10001", "1100000000002", "36.80", "88", "200000000002", "01",
                StatFlow.day(-3, "yyyyMMdd") + "110000");

        StatHistoryActivity history = openHistory();
        ListView list = (ListView) history.findViewById(R.id.lv_orders);
        StatFlow.waitForRows(list, 1);
        assertEquals("1100000000001", StatFlow.rowText(list, 0, R.id.tv_itemid));

        history.findViewById(R.id.tv_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -3);
        // DatePickerDialog months are zero-based as in Calendar, so the Calendar's fields go in
        // unchanged.
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatFlow.waitForRows(list, 2);
        // The date field shows the chosen start date in yyyyMMdd form.
        assertEquals(StatFlow.day(-3, "yyyyMMdd"), ((TextView) history.findViewById(R.id.tv_date)).getText().toString());
        assertEquals("1100000000002", StatFlow.rowText(list, 1, R.id.tv_itemid));
        // The stored time ending in "110000" is shown as yyyy-MM-dd followed by 11:00:00.
        assertEquals(StatFlow.day(-3, "yyyy-MM-dd") + " 11:00:00", StatFlow.rowText(list, 1, R.id.tv_time));

        // Calls the long-click listener directly with a freshly built row view; the dialog it
        // opens offers reprint.
        list.getOnItemLongClickListener().onItemLongClick(list, StatFlow.row(list, 0), 0, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_reprint).getVisibility());
        menu.dismiss();

        // A tap starts OrderDetailActivity with the row's HistoryBean as the serializable extra
        // "data".
        list.performItemClick(StatFlow.row(list, 1), 1, 0);
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1100000000002", ((HistoryBean) intent.getSerializableExtra("data")).itemid);
    }

    @Test
    public void loadMoreAppendsTheNextPageUntilAShortPage() throws Exception {
        String yesterday = StatFlow.day(-1, "yyyyMMdd");
        // i from 10 to 21 gives twelve sales, item ids 1100000000010 to 1100000000021 at 10:00:10
        // to 10:00:21 yesterday, so item 21 is the newest.
        for (int i = 10; i < 22; i++) {
            StatFlow.sale(gateway, "10001", "11000000000" + i, "1.00", "02", "1000000000" + i, "01",
                    yesterday + "1000" + i);
        }
        StatHistoryActivity history = openHistory();
        ListView list = (ListView) history.findViewById(R.id.lv_orders);
        // The first page brings ten of the twelve rows, newest first.
        StatFlow.waitForRows(list, 10);
        assertEquals("1100000000021", StatFlow.rowText(list, 0, R.id.tv_itemid));

        SmartRefreshLayout smr = (SmartRefreshLayout) history.findViewById(R.id.smr);
        // autoLoadmore returns true when it starts a load; the next page adds the remaining two,
        // 12 rows in all, with item 10 last.
        assertTrue(smr.autoLoadmore());
        StatFlow.waitForRows(list, 12);
        assertEquals("1100000000021", StatFlow.rowText(list, 0, R.id.tv_itemid));
        assertEquals("1100000000010", StatFlow.rowText(list, 11, R.id.tv_itemid));
        // After that short page of two rows, no further load starts, so autoLoadmore returns
        // false.
        assertFalse(smr.autoLoadmore());

        // A refresh goes back to the first ten rows, and load more works again afterwards.
        assertTrue(smr.autoRefresh());
        StatFlow.waitForRows(list, 10);
        assertTrue(smr.autoLoadmore());
        StatFlow.waitForRows(list, 12);
    }
}
