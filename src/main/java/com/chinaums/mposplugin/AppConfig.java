/*
 * Process-wide static settings; environment defaults to aarProd, which isOnlineEnv counts as
 * production.
 */
package com.chinaums.mposplugin;

/**
 * 插件运行配置
 */
public class AppConfig {
    public static String environment = Const.Environment2.aarProd;
    public static String packageName = "";
    public static boolean isPad;
    public static boolean delGps;
    public static boolean largeLogEnabled;
    public static boolean useSignPad;
}
