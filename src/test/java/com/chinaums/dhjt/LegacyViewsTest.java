/*
 * Renders rows from TodayAdapter and StatSearchHisAdapter into ListViews hosted by a bare
 * Activity, and drives CustomDialog through its builder. Each row comes from getView with no view
 * to recycle, and a helper reads one TextView from it. Titles, amount formats and colours follow
 * from the OrderInfo fields that the order helper fills in.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.dhjt.adapter.StatSearchHisAdapter;
import com.chinaums.dhjt.adapter.TodayAdapter;
import com.chinaums.dhjt.api.dao.SearchHisDao;
import com.chinaums.dhjt.model.business.OrderInfo;
import com.chinaums.dhjt.model.business.SearchHis;
import com.chinaums.dhjt.view.dialog.CustomDialog;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older list adapters and dialog of the app. */
@RunWith(RobolectricTestRunner.class)
public class LegacyViewsTest {

    /**
     * A bare activity, set up once per test instance, serves as the context and as the ListView
     * host.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Fills only type, uploadtype, billdata and itemid per order; time is the same for every
     * order.
     */
    private static OrderInfo order(String itemid, String type, String uploadtype, String billdata) {
        OrderInfo info = new OrderInfo();
        info.itemid = itemid;
        info.type = type;
        info.uploadtype = uploadtype;
        info.billdata = billdata;
        info.time = "09:30:00";
        return info;
    }

    private String text(ListView list, int position, int id) {
        // Passing null as convertView makes the adapter inflate a fresh row on each call.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void todayAdapterShowsEachOrderWithItsTypeAndAmount() {
        ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
        // Row 0, type 2 and uploadtype 0 with isPre true, shows 普通签收(预订单) and a card amount of
        // 58.00. Row 1, type 88 and uploadtype 2, shows 合单签收 and a scan amount of 12.50, taken
        // from actualmoney rather than money 10.
        orders.add(order("1100000000001", "2", "0", "{\"money\":\"58\",\"isPre\":true}"));
        orders.add(order("1100000000002", "88", "2", "{\"money\":\"10\",\"actualmoney\":\"12.5\"}"));
        ListView list = new ListView(activity);
        list.setAdapter(new TodayAdapter(activity, orders));

        assertEquals("普通签收(预订单)", text(list, 0, R.id.tv_title_itemid));
        assertEquals("1100000000001", text(list, 0, R.id.tv_itemid));
        assertEquals("交易金额(刷卡)", text(list, 0, R.id.tv_title_money));
        assertEquals("58.00", text(list, 0, R.id.tv_money));
        assertEquals("合单签收", text(list, 1, R.id.tv_title_itemid));
        assertEquals("交易金额(扫码)", text(list, 1, R.id.tv_title_money));
        assertEquals("12.50", text(list, 1, R.id.tv_money));
        // The second row's status reads as unknown and is drawn in Color.RED.
        TextView status = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_status);
        assertEquals("订单状态未知", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
    }

    @Test
    public void statSearchHisAdapterShowsTheSavedSearchesNewestFirst() {
        SearchHisDao dao = new SearchHisDao(activity);
        // Two searches are saved under the same shop and sign type; the adapter lists the later
        // save first.
        for (String itemid : new String[]{"1100000000001", "1100000000002"}) {
            SearchHis his = new SearchHis();
            his.setShopId("898150100000001");
            his.setItemId(itemid);
            his.setSignType("0");
            his.setMoney(new BigDecimal("58.00"));
            dao.save(his);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new StatSearchHisAdapter(activity, dao.getAllBySignType("898150100000001", "0")));

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1100000000002", text(list, 0, R.id.searchhis_item_tv));
        assertEquals("1100000000001", text(list, 1, R.id.searchhis_item_tv));
    }

    @Test
    public void customDialogShowsTheMessageAndHandsOnTheButtons() {
        // A one-element array gives the anonymous listener a cell it can write.
        final int[] clicked = {0};
        CustomDialog dialog = new CustomDialog.Builder(activity).setMessage("确认撤销？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicked[0] = which;
                        d.dismiss();
                    }
                }).show();
        assertEquals("确认撤销？", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        assertTrue(dialog.isShowing());
        // Clicking the ok view calls the positive listener with BUTTON_POSITIVE; that listener
        // dismisses the dialog, so it no longer shows.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
