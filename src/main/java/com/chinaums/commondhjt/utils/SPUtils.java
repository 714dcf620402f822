/*
 * Wraps one named SharedPreferences file given at construction: every getter and setter rejects a
 * null or empty key with a NullPointerException, every put commits synchronously and returns
 * whether the write succeeded, and missing keys yield fixed defaults.
 */
package com.chinaums.commondhjt.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

    private String mName;
    private Context mCtx;

    /**
     * The preferences object is looked up on every call rather than cached, using the context and
     * name passed in.
     */
    private SharedPreferences getSP() {
        return mCtx.getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    /**
     * SPUtils的构造方法
     */
    public SPUtils(String name, Context ctx) {
        this.mName = name;
        this.mCtx = ctx;
    }

    /**
     * 获取String
     */
    public String getString(String key) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException("参数为空");
        SharedPreferences sp = getSP();
        // A missing key returns "", not null.
        return sp.getString(key, "");
    }

    /**
     * 设置String
     */
    public boolean putString(String key, String value) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException();
        boolean b = getSP().edit().putString(key, value).commit();
        return b;
    }

    /**
     * 获取long
     */
    public long getLong(String key) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException("参数为空");
        // A missing key yields 7, not 0.
        return getSP().getLong(key, 7);
    }

    /**
     * 设置long
     */
    public boolean putLong(String key, Long value) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException();
        // The boxed Long is unboxed here, so a null value throws.
        return getSP().edit().putLong(key, value).commit();
    }

    /**
     * 获取int
     */
    public int getInt(String key) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException("参数为空");
        return getSP().getInt(key, 0);
    }

    /**
     * 设置int
     */
    public boolean putInt(String key, int value) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException();
        return getSP().edit().putInt(key, value).commit();
    }

    /**
     * 设置boolean类型
     */
    public boolean putBoolean(String key, boolean value) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException();
        return getSP().edit().putBoolean(key, value).commit();
    }

    /**
     * 获取boolean类型
     */
    public boolean getBoolean(String key) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException("参数为空");
        // A missing key yields false.
        return getSP().getBoolean(key, false);
    }

    /**
     * 清除此sp中的所有缓存
     */
    public boolean clear() {
        // Removes every key in this named file only.
        return getSP().edit().clear().commit();
    }
}
