/*
 * Shared steps for the statistics tests. openStatToday logs in and taps the home grid item whose
 * menu id is "tj". sale builds a transaction record and hands it to the gateway, so later list
 * requests return it. day, waitForRows, rowText and row format dates and read a ListView through
 * its adapter. Tests record their sales first and open the screen afterwards.
 */
package com.chinaums.dhjt.stat;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.StatTodayActivity;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.google.gson.JsonObject;

import gateway.GatewayServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import testsupport.App;
import testsupport.Gateway;

/** Drives the program from its launcher to the statistics screen, and records sales in the gateway. */
class StatFlow {

    /** Launcher -> login (account/password) -> home menu item "tj". */
    static StatTodayActivity openStatToday(String account, String password) throws Exception {
        MainActivity main = App.toHome(account, password);
        GridView grid = (GridView) main.findViewById(R.id.query_gridView);
        // Every item with menu id "tj" is clicked; the view passed is a new one the adapter makes
        // for that position, and the position doubles as the item id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("tj".equals(((MainMenuItem) grid.getAdapter().getItem(i)).getMenuId())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        return App.next(main, StatTodayActivity.class);
    }

    /** A finished transaction, as the sign-for uploads record it. */
    static JsonObject sale(GatewayServer gateway, String employeeid, String itemid, String amount, String payType,
                           String refNo, String transType, String transTime) {
        JsonObject sale = new JsonObject();
        sale.addProperty("itemid", itemid);
        sale.addProperty("amount", amount);
        sale.addProperty("employeeid", employeeid);
        sale.addProperty("pay_type", payType);
        sale.addProperty("ref_no", refNo);
        // Voucher, card number, merchant and terminal values are the same in every sale; the tests
        // compare only the fields passed in.
        sale.addProperty("vouch_no", "000123");
        sale.addProperty("card_no", "6222****1234");
        sale.addProperty("memo", "");
        sale.addProperty("trans_time", transTime);
        sale.addProperty("trans_type", transType);
        sale.addProperty("sign_type", "01");
        // seqno joins item and transaction type, so two records of one item with types "01" and
        // "02" differ, e.g. "S110000000000201" and "S110000000000202".
        sale.addProperty("seqno", "S" + itemid + transType);
        sale.addProperty("ums_order_id", "U" + itemid);
        sale.addProperty("mer_id", "898150100000001");
        sale.addProperty("term_id", "15010001");
        sale.addProperty("mer_order_id", "M" + itemid);
        // The gateway keeps the record; the same object is returned so a test can inspect it.
        gateway.recordSale(sale);
        return sale;
    }

    /** The day "offset" days from today, in the given pattern. */
    static String day(int offset, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls across months and years, so offset -1 on the first of a month gives
        // the last day of the month before.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        // Formats in the JVM's default time zone and locale.
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    /** Runs the main looper until the list shows the given number of rows. */
    static void waitForRows(final ListView list, final int rows) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly this count, not for at least it; a list that goes past the
                // number keeps the condition false.
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    /** The text that a row view of the list shows in the given view. */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so the text comes from the
        // adapter's current data rather than from an on-screen view.
        return list.getAdapter().getView(position, null, list);
    }
}
