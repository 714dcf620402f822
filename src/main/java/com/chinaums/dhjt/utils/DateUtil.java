/*
 * Reads the current local date as an eight-digit number and the current time as six-digit text.
 */
package com.chinaums.dhjt.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 当前日期 yyyyMMdd
     */
    public static int getCurrentDate() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    /**
     * 当前时间 HHmmss
     */
    public static String getCurrentTimeStamp() {
        // Kept as text so a leading zero survives, e.g. "093005".
        return new SimpleDateFormat("HHmmss").format(new Date());
    }
}
