package com.chinaums.mposplugin.activity;

import android.app.Activity;

/**
 * 插件页面宿主（页面部分在后续实现）
 */
public class UmsMposActivity extends Activity {
    public static String seq = "0";
    public static String functionCode = "";
}
