/*
 * Stores and reads single values in the private "mposplugin" SharedPreferences file, choosing the
 * typed accessor from the runtime type of the value or the default.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 插件偏好设置：按默认值的类型存取
 */
public class PreferenceUtil {
    private static final String NAME = "mposplugin";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Boolean, Integer, Long and Float get typed storage; anything else is saved by toString,
        // so a Double 1.5 is stored as the string "1.5".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value passes a null string, which SharedPreferences treats as removing the
            // key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply() writes asynchronously and reports no failure, so put() never signals an error.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        // The default's type picks the reader, so a key saved as Integer must be read with an
        // Integer default; a Long default makes SharedPreferences throw ClassCastException.
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A null default, or any other type such as Double, reads the value as a string, with the
        // default's toString as fallback.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }
}
