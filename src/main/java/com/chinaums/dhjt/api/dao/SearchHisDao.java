/*
 * Stores and reads search-history rows in the fixed table stat_search_his_table, keyed by shop id,
 * item id and sign type. Every method opens its own database through getNeedUpDB and closes it
 * before returning, so callers hold no connection between calls. Amounts are BigDecimal in the
 * model and their string form in the database, which keeps the scale across the round trip.
 */
package com.chinaums.dhjt.api.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.chinaums.dhjt.model.business.SearchHis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SearchHisDao extends BaseDbDao {

    public SearchHisDao(Context context, int tableType) {
        super(context, tableType);
    }

    public SearchHisDao(Context context) {
        super(context, 8);
    }

    /**
     * Inserts one row. Receiver is left out when empty and money when null, so those columns take
     * whatever the table gives unset columns. Returns false if no database is available or if
     * insert reports -1.
     */
    public boolean save(SearchHis searchHis) {
        SQLiteDatabase mDb = getNeedUpDB();
        boolean result = false;

        if (mDb != null) {
            boolean gresult = false;
            ContentValues v = new ContentValues();
            v.put("shopid", searchHis.getShopId());
            v.put("itemid", searchHis.getItemId());
            if (!TextUtils.isEmpty(searchHis.getReceiver())) {
                v.put("receiver", searchHis.getReceiver());
            }

            if (searchHis.getMoney() != null) {
                v.put("money", searchHis.getMoney().toString());
            }

            v.put("signtype", searchHis.getSignType());
            v.put("extras", searchHis.getExtras());

            long mar = mDb.insert("stat_search_his_table", null, v);
            if (mar != -1) {
                gresult = true;
            }

            result = gresult;
        }
        if (mDb != null) {
            mDb.close();
        }
        return result;
    }

    /**
     * Changes receiver, money or both on the rows that match all three keys. Returns false when
     * neither value is supplied; otherwise the result is false only when update reports -1.
     */
    public boolean update(String shopid, String itemid, String signtype, String receiver, BigDecimal money) {
        SQLiteDatabase db = getNeedUpDB();
        ContentValues v = new ContentValues();
        if (!TextUtils.isEmpty(receiver)) {
            v.put("receiver", receiver);
        }

        if (money != null) {
            v.put("money", money.toString());
        }
        int result = 0;
        if (v.size() == 0) {
            return false;
        }
        result = db.update("stat_search_his_table", v, "shopid=? and itemid=? and signtype=? ", new String[]{shopid, itemid, signtype});
        if (db != null) {
            db.close();
        }
        if (result == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lists one shop's history for one sign type, highest id first. Shop id and sign type on each
     * result come from the arguments, not the cursor; when no database is available the list is
     * empty.
     */
    public List<SearchHis> getAllBySignType(String shopid, String signtype) {
        List<SearchHis> result = new ArrayList<SearchHis>();
        SQLiteDatabase mDb = getNeedUpDB();
        if (mDb != null) {
            Cursor mCursor = mDb.query("stat_search_his_table", null, "shopid = ? and signtype = ?", new String[]{shopid, signtype}, null, null, "id desc");
            SearchHis sh = null;
            while (mCursor.moveToNext()) {
                String itemid = mCursor.getString(mCursor.getColumnIndex("itemid"));
                String receiver = mCursor.getString(mCursor.getColumnIndex("receiver"));
                String money = mCursor.getString(mCursor.getColumnIndex("money"));
                byte[] extras = mCursor.getBlob(mCursor.getColumnIndex("extras"));
                sh = new SearchHis();
                sh.setItemId(itemid);
                sh.setReceiver(receiver);
                // A stored "12.50" becomes a BigDecimal with scale 2; an empty or null column
                // leaves money unset.
                if (!TextUtils.isEmpty(money)) {
                    sh.setMoney(new BigDecimal(money));
                }
                sh.setShopId(shopid);
                sh.setSignType(signtype);
                sh.setExtras(extras);
                result.add(sh);
            }

            if (mCursor != null) {
                mCursor.close();
            }
        }

        if (mDb != null) {
            mDb.close();
        }

        return result;
    }

    /**
     * Deletes every row, since no where clause is given, and reports false only when delete
     * returns -1.
     */
    public boolean clear() {
        SQLiteDatabase mDb = getNeedUpDB();
        boolean result = false;
        int mar = mDb.delete("stat_search_his_table", null, null);

        if (mar != -1) {
            result = true;
        }

        if (mDb != null) {
            mDb.close();
        }
        return result;
    }

}
