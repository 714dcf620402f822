/*
 * Static get and set wrappers over one preferences object, with every setter committing
 * synchronously before it returns.
 */
package com.chinaums.dhjt.utils;

import android.content.SharedPreferences;

/**
 * 应用偏好设置("com.chinaums")，使用前由启动页赋值settings
 */
public class SharedPrefrenceUtils {

    public static SharedPreferences settings;

    public static void clearData() {
        settings.edit().clear().commit();
    }

    public static boolean getBooleanValue(String key) {
        // Missing keys read as false, "" and 0 in the three getters.
        return settings.getBoolean(key, false);
    }

    public static void setBooleanValue(String key, boolean value) {
        settings.edit().putBoolean(key, value).commit();
    }

    public static String getStringValue(String key) {
        return settings.getString(key, "");
    }

    public static void setStringValue(String key, String value) {
        settings.edit().putString(key, value).commit();
    }

    public static int getIntgerValue(String key) {
        return settings.getInt(key, 0);
    }

    public static void setIntgerValue(String key, int value) {
        settings.edit().putInt(key, value).commit();
    }
}
