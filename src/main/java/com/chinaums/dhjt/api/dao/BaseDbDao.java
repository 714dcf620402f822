/*
 * Shared base for the DAOs on one SQLite file. A numeric tableType picks the table by name, and a
 * private SQLiteOpenHelper creates all eight tables at once. Tables that share a layout use one
 * column definition, and schema changes only ever add missing tables.
 */
package com.chinaums.dhjt.api.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.chinaums.dhjt.GlobalData;

/**
 * upload_cancel.db 中各表的公共访问，tableType 对应 GlobalData 中的表名
 */
public class BaseDbDao {

    /**
     * A code from 1 to 8 that getTableNameByType turns into a table name.
     */
    protected int tableType;
    /**
     * Every DAO instance opens its own helper on the same database file.
     */
    private DbHelper helper;

    public BaseDbDao(Context context, int tableType) {
        // Uses GlobalData.UPLOAD_CANCEL_DB_VERSION; subclasses can pass another version through
        // the protected constructor.
        this(context, tableType, GlobalData.UPLOAD_CANCEL_DB_VERSION);
    }

    protected BaseDbDao(Context context, int tableType, int dbVersion) {
        this.tableType = tableType;
        // The application context is used, so the helper never holds on to an activity.
        helper = new DbHelper(context.getApplicationContext(), dbVersion);
    }

    public SQLiteDatabase getNeedUpDB() {
        // The first call creates the database or runs onUpgrade when the version has changed.
        return helper.getWritableDatabase();
    }

    /**
     * Codes 1 to 8 map to tables; any other code returns null.
     */
    public String getTableNameByType(int type) {
        switch (type) {
            case 1:
                return GlobalData.NEED_UPLOAD_DB_NAME;
            case 2:
                return GlobalData.NEED_CANCEL_DB_NAME;
            case 3:
                return GlobalData.ORDER_INFO_TABLE;
            case 4:
                return GlobalData.ORDER_QUEUE_TABLE;
            case 5:
                return GlobalData.ORDER_UPLOAD_TABLE;
            case 6:
                return GlobalData.PROBLEM_ITEM_HIS_TABLE;
            case 7:
                return GlobalData.ORDER_QUEUE_SECONDARY_TABLE;
            case 8:
                return GlobalData.STAT_SEARCH_HIS_TABLE;
            default:
                return null;
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context, int version) {
            super(context, GlobalData.UPLOAD_CANCEL_DB, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Bill tables and order tables each share one column layout; order rows add money,
            // uploadtype and time.
            String bills = " (id integer primary key autoincrement, shopid text, itemid text, voucherid text, type text, status text, billdata text)";
            String orders = " (id integer primary key autoincrement, shopid text, itemid text, voucherid text, money text, status text, type text, uploadtype text, time text, billdata text)";
            // "if not exists" lets onCreate run again from onUpgrade without failing on tables
            // that are already there.
            db.execSQL("create table if not exists " + GlobalData.NEED_UPLOAD_DB_NAME + bills);
            db.execSQL("create table if not exists " + GlobalData.NEED_CANCEL_DB_NAME + bills);
            db.execSQL("create table if not exists " + GlobalData.ORDER_UPLOAD_TABLE + bills);
            db.execSQL("create table if not exists " + GlobalData.ORDER_INFO_TABLE + orders);
            db.execSQL("create table if not exists " + GlobalData.ORDER_QUEUE_TABLE + orders);
            db.execSQL("create table if not exists " + GlobalData.ORDER_QUEUE_SECONDARY_TABLE + orders);
            db.execSQL("create table if not exists " + GlobalData.PROBLEM_ITEM_HIS_TABLE + " (id integer primary key autoincrement, shopid text, itemid text, status text, billdata text)");
            db.execSQL("create table if not exists " + GlobalData.STAT_SEARCH_HIS_TABLE
                    + " (id integer primary key autoincrement, shopid text, itemid text, receiver text, money text, signtype text, extras blob)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Re-running onCreate only adds missing tables; tables that already exist keep their
            // columns and rows as they are.
            onCreate(db);
        }
    }
}
