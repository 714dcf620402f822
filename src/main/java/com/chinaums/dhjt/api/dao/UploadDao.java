/*
 * Records upload entries in the table chosen by tableType, tracking each entry's status and bill
 * data by shop id and item id. Rows start as READY through save and are moved on through
 * changeStatus, while getBillData reads the stored bill data back.
 */
package com.chinaums.dhjt.api.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class UploadDao extends BaseDbDao {

    /**
     * Status codes written to the status column; save always writes READY.
     */
    public static final String READY = "0";

    public static final String PAYED = "1";

    public static final String CANCELED = "2";

    public UploadDao(Context context, int tableType) {
        super(context, tableType);
    }

    public boolean save(String shopid, String itemid, String voucherid, String type, String status, String billdata) {
        SQLiteDatabase mDb = getNeedUpDB();
        ContentValues v = new ContentValues();
        v.put("shopid", shopid);
        v.put("itemid", itemid);

        v.put("voucherid", voucherid);
        v.put("type", type);
        v.put("status", READY);
        v.put("billdata", billdata);

        // insert gives -1 on failure, so true means the row was written.
        long mar = mDb.insert(getTableNameByType(tableType), null, v);
        return mar != -1;

    }

    /**
     * Returns the bill data of the first row matching shop and item, or null when no row matches.
     */
    public String getBillData(String shopid, String itemid) {
        SQLiteDatabase db = getNeedUpDB();
        Cursor c = db.query(getTableNameByType(tableType), null, "shopid=? and itemid=?", new String[] { shopid, itemid }, null, null, null);
        String result = null;
        if (c.moveToNext()) {
            result = c.getString(c.getColumnIndex("billdata"));
        }

        if (c != null) {
            c.close();
        }

        if (db != null) {
            db.close();
        }
        return result;
    }

    public boolean changeStatus(String shopid, String itemid, String status, String billData) {
        SQLiteDatabase db = getNeedUpDB();

        ContentValues v = new ContentValues();
        v.put("status", status);
        // An empty billData leaves the stored value untouched, so only the status changes.
        if (!TextUtils.isEmpty(billData)) {
            v.put("billdata", billData);
        }

        int result = db.update(getTableNameByType(tableType), v, "shopid=? and itemid=?", new String[] { shopid, itemid });

        if (db != null) {
            db.close();
        }
        return result != -1;
    }

}
