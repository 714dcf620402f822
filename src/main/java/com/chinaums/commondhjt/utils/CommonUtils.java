/*
 * Static helpers for the app version name, same-day checks on timestamps, network availability and
 * cutting a string to a GBK byte budget. Each method stands alone and keeps no state.
 */
package com.chinaums.commondhjt.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

public class CommonUtils {

    /**
     * Reads versionName from the package manager for this app's own package, and returns an empty
     * string when the package lookup fails.
     */
    public static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 两个时间戳是否在同一天
     */
    public static boolean isOneDay(long time1, long time2) {
        // Calendar.getInstance uses the default time zone and locale, so "same day" means the same
        // local calendar date, compared as year plus day-of-year.
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 网络是否可用
     */
    public static boolean checkNetEnvironment(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 按GBK字节数截取字符串，不截断汉字
     */
    public static String substring(String str, int len) {
        // Null input gives an empty string rather than null.
        if (str == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // Walks one char at a time and stops before the first char whose GBK bytes would pass
            // len: for "ab中" and len 3, a and b bring the count to 2, 中 adds 2 to make 4, which is
            // over 3, so "ab" is returned.
            for (int i = 0; i < str.length(); i++) {
                String c = str.substring(i, i + 1);
                count += c.getBytes("GBK").length;
                if (count > len) {
                    break;
                }
                sb.append(c);
            }
            return sb.toString();
        } catch (Exception e) {
            // If the encoding step throws, the whole string is returned uncut, so the result may
            // be longer than len.
            return str;
        }
    }
}
