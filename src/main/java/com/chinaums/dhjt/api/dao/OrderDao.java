/*
 * Reads and updates rows of the paid-order table, matched by shop id and item id and, in two of
 * the methods, also by type. Every method opens its own database through getNeedUpDB and closes it
 * before returning. No connection is held between calls, so callers need no set-up order.
 */
package com.chinaums.dhjt.api.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.chinaums.dhjt.model.business.OrderInfo;

/**
 * 已支付订单(order_table)
 */
public class OrderDao extends BaseDbDao {

    public OrderDao(Context context) {
        super(context, 3);
    }

    public String getDataByItemid(String shopid, String itemid, String type) {
        SQLiteDatabase db = getNeedUpDB();
        // Rows are sorted by id descending and only the first is read, so when several rows match,
        // the billdata of the newest one is returned; with no match the result stays null.
        Cursor c = db.query(getTableNameByType(tableType), new String[]{"billdata"}, "shopid=? and itemid=? and type=?",
                new String[]{shopid, itemid, type}, null, null, "id desc");
        String result = null;
        if (c.moveToNext()) {
            result = c.getString(0);
        }
        c.close();
        db.close();
        return result;
    }

    public boolean changeStatus(String shopid, String itemid, String voucherid, String status, String billdata, String type) {
        SQLiteDatabase db = getNeedUpDB();
        ContentValues v = new ContentValues();
        v.put("status", status);
        // An empty or null voucherid or billdata is left out of the update, so the stored value is
        // kept; status is always written.
        if (!TextUtils.isEmpty(voucherid)) {
            v.put("voucherid", voucherid);
        }
        if (!TextUtils.isEmpty(billdata)) {
            v.put("billdata", billdata);
        }
        // Every row matching shopid, itemid and type is updated, not only the newest; true means
        // at least one row changed.
        int result = db.update(getTableNameByType(tableType), v, "shopid=? and itemid=? and type=?",
                new String[]{shopid, itemid, type});
        db.close();
        return result > 0;
    }

    public OrderInfo getOrderInfoByItem(String shopid, String itemid) {
        SQLiteDatabase db = getNeedUpDB();
        // Type is not filtered here, so the newest row of any type wins; itemid is copied from the
        // argument rather than read from the cursor.
        Cursor c = db.query(getTableNameByType(tableType), null, "shopid=? and itemid=?",
                new String[]{shopid, itemid}, null, null, "id desc");
        OrderInfo info = null;
        if (c.moveToNext()) {
            info = new OrderInfo();
            info.itemid = itemid;
            info.money = c.getString(c.getColumnIndex("money"));
            info.billdata = c.getString(c.getColumnIndex("billdata"));
            info.status = c.getString(c.getColumnIndex("status"));
            info.type = c.getString(c.getColumnIndex("type"));
            info.uploadtype = c.getString(c.getColumnIndex("uploadtype"));
            info.time = c.getString(c.getColumnIndex("time"));
        }
        c.close();
        db.close();
        return info;
    }

    public boolean clear() {
        SQLiteDatabase db = getNeedUpDB();
        // A null where clause deletes every row in the table.
        int result = db.delete(getTableNameByType(tableType), null, null);
        db.close();
        return result != -1;
    }
}
