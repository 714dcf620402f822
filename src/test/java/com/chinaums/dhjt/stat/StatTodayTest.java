/*
 * Tests the today statistics screen against sales recorded in the gateway. The tests cover the
 * list of today's rows, earlier days loaded on pull-up under a date header, the totals per pay
 * type for the logged-in employee, and the detail screen that a row opens.
 */
package com.chinaums.dhjt.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.OrderDetailActivity;
import com.chinaums.dhjt.activity.StatTodayActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class StatTodayTest {

    private GatewayServer gateway;
    /**
     * Today's date as yyyyMMdd; sale times append HHmmss to it, e.g. today + "093000" for
     * 09:30:00.
     */
    private String today;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
        today = StatFlow.day(0, "yyyyMMdd");
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    @Test
    public void listsTodayLoadsYesterdayOnPullAndShowsTheRowMenu() throws Exception {
        // Two sales today and one yesterday; only today's two show at first.
        StatFlow.sale(gateway, "10001", "1100000000001", "58.00", "02", "100000000001", "01", today + "093000");
        StatFlow.sale(gateway, "10001", "1100000000002", "120.50", "01", "", "01", today + "101500");
        StatFlow.sale(gateway, "10001", "1100000000003", "36.80", "88", "200000000003", "01",
                StatFlow.day(-1, "yyyyMMdd") + "160000");

        StatTodayActivity stat = StatFlow.openStatToday("10001", "123456");
        ListView list = (ListView) stat.findViewById(R.id.activity_statistical_listview_transaction);
        StatFlow.waitForRows(list, 2);
        // Rows run newest first, so item 2 at 10:15 comes before item 1 at 09:30; pay type "01" is
        // shown as "现金".
        assertEquals("1100000000002", StatFlow.rowText(list, 0, R.id.tv_itemid));
        assertEquals("现金", StatFlow.rowText(list, 0, R.id.tv_payType));
        assertEquals("58.00", StatFlow.rowText(list, 1, R.id.tv_money));

        // Loading more brings yesterday in as two rows: a date header "交易日期 yyyy-MM-dd" at
        // position 2 and the sale at position 3, with pay type "88" shown as "扫码".
        assertTrue(((SmartRefreshLayout) stat.findViewById(R.id.activity_statistical_srl)).autoLoadmore());
        StatFlow.waitForRows(list, 4);
        assertEquals("交易日期 " + StatFlow.day(-1, "yyyy-MM-dd"), StatFlow.rowText(list, 2, R.id.tv_date));
        assertEquals("1100000000003", StatFlow.rowText(list, 3, R.id.tv_itemid));
        assertEquals("扫码", StatFlow.rowText(list, 3, R.id.tv_payType));

        // Row 1 is the pay type "02" sale; its long-press menu offers both cancel and reprint.
        View card = StatFlow.row(list, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, card, 1, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_cancel).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_reprint).getVisibility());
    }

    @Test
    public void totalsPerPayTypeSkipCancelledPaymentsAndHideDisabledTypes() throws Exception {
        // Employee 10002 has six rows; the last sale belongs to 10001 and stays out of both the
        // list and the totals.
        StatFlow.sale(gateway, "10002", "1100000000001", "10.00", "01", "", "01", today + "080000");
        StatFlow.sale(gateway, "10002", "1100000000002", "20.50", "02", "100000000002", "01", today + "081000");
        // Same item and amount as the line above but trans type "02"; it is listed yet left out of
        // the totals.
        StatFlow.sale(gateway, "10002", "1100000000002", "20.50", "02", "100000000002", "02", today + "082000");
        StatFlow.sale(gateway, "10002", "1100000000003", "5.00", "88", "300000000003", "01", today + "083000");
        StatFlow.sale(gateway, "10002", "1100000000004", "7.00", "97", "40000000004N", "01", today + "084000");
        StatFlow.sale(gateway, "10002", "1100000000005", "3.00", "11", "", "01", today + "085000");
        StatFlow.sale(gateway, "10001", "1100000000006", "100.00", "02", "100000000006", "01", today + "090000");

        StatTodayActivity stat = StatFlow.openStatToday("10002", "654321");
        StatFlow.waitForRows((ListView) stat.findViewById(R.id.activity_statistical_listview_transaction), 6);
        // Total is 10.00 + 20.50 + 5.00 + 7.00 + 3.00 = 45.50 over 5 payments; the type "02" row
        // and the other employee's 100.00 are excluded.
        assertEquals("45.50", text(stat, R.id.tv_total_amount));
        assertEquals("5", text(stat, R.id.tv_total_count));
        String money = text(stat, R.id.tv_money);
        // The breakdown lists pay types 88, 02 and 97 with their sums; the cash sale counts in the
        // total but gets no line here.
        assertTrue(money, money.contains("扫　码：5.00元"));
        assertTrue(money, money.contains("刷　卡：20.50元"));
        assertTrue(money, money.contains("收款码：7.00元"));
        assertFalse(money, money.contains("现　金"));
        String count = text(stat, R.id.tv_count);
        // The counts line shows 1 for each of the three labels checked above.
        assertTrue(count, count.contains("刷　卡：1") && count.contains("扫　码：1") && count.contains("收款码：1"));
    }

    @Test
    public void opensTheDetailOfATransaction() throws Exception {
        StatFlow.sale(gateway, "10001", "1100000000001", "58.00", "02", "100000000001", "01", today + "093000");
        StatTodayActivity stat = StatFlow.openStatToday("10001", "123456");
        ListView list = (ListView) stat.findViewById(R.id.activity_statistical_listview_transaction);
        StatFlow.waitForRows(list, 1);

        // A tap starts OrderDetailActivity; the intent is written to a Parcel and read back before
        // the activity is built, so its extras must survive parceling.
        list.performItemClick(StatFlow.row(list, 0), 0, 0);
        Intent intent = shadowOf(stat).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        assertEquals("1100000000001", text(detail, R.id.tv_itemid));
        assertEquals("58.00", text(detail, R.id.tv_money));
        assertEquals("刷卡", text(detail, R.id.tv_payType));
        // Pay type "02" shows as "刷卡", the state as "已支付", and the stored time 093000 as 09:30:00.
        assertEquals("已支付", text(detail, R.id.tv_state));
        assertEquals(StatFlow.day(0, "yyyy-MM-dd") + " 09:30:00", text(detail, R.id.tv_time));
        assertEquals("100000000001", text(detail, R.id.tv_refno));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
