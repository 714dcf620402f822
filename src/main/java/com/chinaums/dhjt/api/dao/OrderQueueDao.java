/*
 * Gives access to the order queue table, with one operation that empties it.
 */
package com.chinaums.dhjt.api.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 订单暂存队列(oder_queue)
 */
public class OrderQueueDao extends BaseDbDao {

    public OrderQueueDao(Context context, int dbVersion) {
        super(context, 4, dbVersion);
    }

    public boolean clear() {
        SQLiteDatabase db = getNeedUpDB();
        // Passing null as the where clause removes all queued rows.
        int result = db.delete(getTableNameByType(tableType), null, null);
        db.close();
        return result != -1;
    }
}
