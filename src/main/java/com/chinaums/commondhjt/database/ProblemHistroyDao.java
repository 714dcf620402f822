package com.chinaums.commondhjt.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;

import java.util.ArrayList;

/**
 * 问题件报送记录
 */
public class ProblemHistroyDao extends SQLiteOpenHelper {

    public enum Status {
        UNSEND, SENDED, PAYED
    }

    private static final String TABLE = "problem_histroy";

    public ProblemHistroyDao(Context ctx) {
        super(ctx, "dhjt_problem.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE + " (itemid text primary key, type text, code text, info text, status text, memo text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<ProblemHistroy> getAll() {
        ArrayList<ProblemHistroy> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid desc");
        while (cursor.moveToNext()) {
            ProblemHistroy his = new ProblemHistroy();
            his.itemid = cursor.getString(cursor.getColumnIndex("itemid"));
            his.type = new ProblemType();
            his.type.type = cursor.getString(cursor.getColumnIndex("type"));
            his.type.code = cursor.getString(cursor.getColumnIndex("code"));
            his.type.info = cursor.getString(cursor.getColumnIndex("info"));
            his.status = Status.valueOf(cursor.getString(cursor.getColumnIndex("status")));
            his.memo = cursor.getString(cursor.getColumnIndex("memo"));
            list.add(his);
        }
        cursor.close();
        return list;
    }

    public void save(ProblemHistroy his) {
        ContentValues values = new ContentValues();
        values.put("itemid", his.itemid);
        values.put("type", his.type.type);
        values.put("code", his.type.code);
        values.put("info", his.type.info);
        values.put("status", his.status.name());
        values.put("memo", his.memo);
        getWritableDatabase().replace(TABLE, null, values);
    }

    public void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
