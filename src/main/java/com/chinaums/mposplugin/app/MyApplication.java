/*
 * Holds process-wide plugin state in static fields: the application context, two readiness flags,
 * and a one-shot ResultListener that hands the final result Bundle back to the host. returnResult
 * is the exit path. Under a shared lock it clears sign remarks, closes the activity, resets the
 * state machine, delivers the bundle and resets the sequence. Log file paths and string lookups go
 * through the stored context, so setAppContext must run before configureLog, configureCrashLog or
 * any resource helper. The lifecycle overrides only log, and memory details are dumped once on a
 * severe trim.
 */
package com.chinaums.mposplugin.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.LogConfig;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.ResultListener;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.StateMachineManager;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyApplication extends Application {
    protected static final Logger log = LoggerFactory.getLogger(MyApplication.class);
    /**
     * Set only through setAppContext, which keeps the application context rather than the one
     * passed in. It is null until then, so every resource and log-path helper needs it set first.
     */
    private static Context appContext;
    private static boolean appReady;
    private static boolean sdkReady;
    private static boolean debugInfoLogged = false;
    /**
     * Cleared after one successful delivery in returnResult, so each host call needs a fresh
     * setResultListener.
     */
    private static ResultListener resultListener;
    /**
     * An empty array used only as a monitor, so concurrent returnResult calls deliver one at a
     * time.
     */
    public static final Byte[] lock = new Byte[0];

    @Override
    public void onCreate() {
        LogUtil2.debug("MyApplication OnCreate start");
        super.onCreate();
        LogUtil2.debug("MyApplication OnCreate end");
    }

    public static void exitProcess(int resultCode) {
        exitProcess(resultCode, true);
    }

    /**
     * With resetState false the process is killed and System.exit follows. With true nothing is
     * killed and only the hasEnterSignMsg preference is set to the string false, which is what the
     * one-argument form and returnResult do.
     */
    public static void exitProcess(int resultCode, boolean resetState) {
        if (!resetState) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(resultCode);
        }
        PreferenceUtil.put(getAppContext(), "hasEnterSignMsg", "false");
    }

    public static void setAppContext(Context appContext) {
        // A null argument is ignored and the previous context is kept.
        if (appContext != null) {
            MyApplication.appContext = appContext.getApplicationContext();
        }

    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources getAppResources() {
        return getAppContext().getResources();
    }

    public static String getAppString(int resId) {
        return getAppResources().getString(resId).toString();
    }

    public static void setAppReady(boolean ready) {
        MyApplication.appReady = ready;
    }

    public static void setSdkReady(boolean ready) {
        MyApplication.sdkReady = ready;
    }

    /**
     * True only after both setAppReady(true) and setSdkReady(true).
     */
    public static boolean isReady() {
        return MyApplication.appReady && MyApplication.sdkReady;
    }

    public static void setResultListener(ResultListener listener) {
        MyApplication.resultListener = listener;
    }

    public static boolean hasResultListener() {
        return resultListener != null;
    }


    /**
     * Delivers the result at most once per listener. On success the listener is nulled, so a
     * second call takes the else branch, which only logs and resets the sequence and state
     * machine. If onResult throws, the listener stays set and only the sequence and state machine
     * are reset.
     */
    public static void returnResult(Bundle bundle, Activity activity) {
        // 结果返回前清除签名信息
        SessionStore.setSignRemarks(new ArrayList<SignRemarkInfo>());
        synchronized (lock) {
            MySlf4jLog.info(MyApplication.log, "结果返回->开始尝试返回。");
            if (resultListener != null) {
                try {
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                    // 还原状态机器状态
                    StateMachineManager.getInstance().reset();
                    // functioncode is stripped before the host sees the bundle, and the log line
                    // below prints the bundle after removal.
                    bundle.remove("functioncode");
                    resultListener.onResult(bundle);
                    // 回调只能用一次
                    resultListener = null;
                    // 日志记录
                    MySlf4jLog.info(log, "结果返回->已返回：\n" + PluginUtils.bundleToString(bundle));
                    MySlf4jLog.info(log, "结果返回->结果处理完毕，关闭插件页面。\n▲▲▲▲▲▲▲▲▲▲ ");
                    // seq goes back to "0" on every path, success or failure.
                    UmsMposActivity.seq = "0";
                    exitProcess(0);
                } catch (Exception e) {
                    MySlf4jLog.info(log, "结果返回->回调错误。");
                    MySlf4jLog.error(log, e);

                    //初始化序列号
                    UmsMposActivity.seq = "0";
                    StateMachineManager.getInstance().reset();
                }
            } else {
                MySlf4jLog.info(log, "结果返回->回调实例为空。");
                MySlf4jLog.error(log, new Exception("callResultListener为空。"));

                //初始化序列号
                UmsMposActivity.seq = "0";
                StateMachineManager.getInstance().reset();
            }
        }
    }

    /**
     * The test environment gets a shorter pattern without logger name and line. setMaxFileSize
     * receives 15360 or 20480 in test and 20480 or 35840 otherwise, the larger value when
     * AppConfig.largeLogEnabled is set. Everything under org.apache is limited to ERROR.
     */
    public static void configureLog() {
        LogConfig logConfig = new LogConfig();
        logConfig.setLogFileName(getLogDir() + getLogFolderName() + ".cr");
        long size;
        Level level = Level.DEBUG;
        logConfig.setLevel2(level);
        logConfig.setLoggerLevel("org.apache", Level.ERROR);
        if (Const.Environment2.test.equals(AppConfig.environment)) {
            logConfig.setFilePattern("%d %-5p %m%n");
            if (AppConfig.largeLogEnabled) {
                size = 20 * 1024;
                logConfig.setMaxFileSize(size);
            } else {
                size = 15 * 1024;
                logConfig.setMaxFileSize(size);
            }
        } else {
            logConfig.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
            if (AppConfig.largeLogEnabled) {
                size = 35 * 1024;
                logConfig.setMaxFileSize(size);
            } else {
                size = 20 * 1024;
                logConfig.setMaxFileSize(size);
            }
        }
        logConfig.setLogcatEnabled(false);
        logConfig.configure();
    }

    /**
     * Same settings as configureLog, differing only in the file name, e.g.
     * <filesDir>/logs/Crashlog.cr instead of <filesDir>/logs/log.cr.
     */
    public static void configureCrashLog() {
        LogConfig logConfig = new LogConfig();
        logConfig.setLogFileName(getLogDir() + getCrashLogName() + ".cr");
        long size;
        Level level = Level.DEBUG;
        logConfig.setLevel2(level);
        logConfig.setLoggerLevel("org.apache", Level.ERROR);
        if (Const.Environment2.test.equals(AppConfig.environment)) {
            logConfig.setFilePattern("%d %-5p %m%n");
            if (AppConfig.largeLogEnabled) {
                size = 20 * 1024;
                logConfig.setMaxFileSize(size);
            } else {
                size = 15 * 1024;
                logConfig.setMaxFileSize(size);
            }
        } else {
            logConfig.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
            if (AppConfig.largeLogEnabled) {
                size = 35 * 1024;
                logConfig.setMaxFileSize(size);
            } else {
                size = 20 * 1024;
                logConfig.setMaxFileSize(size);
            }
        }
        logConfig.setLogcatEnabled(false);
        logConfig.configure();
    }

    /**
     * Ends with a separator so callers can append a bare name. It fails if the context was never
     * set.
     */
    public static String getLogDir() {
        return MyApplication.getAppContext().getFilesDir().toString() + File.separator + "logs" + File.separator;
    }

    public static String getLogFolderName() {
        return "log";
    }

    public static String getCrashLogName() {
        return "Crashlog";
    }

    @Override
    public void onTerminate() {
        MySlf4jLog.debug(log, "插件application onTerminate");
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MySlf4jLog.debug(log, "插件application newConfig=" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        MySlf4jLog.debug(log, "插件application onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels above TRIM_MEMORY_MODERATE, such as TRIM_MEMORY_COMPLETE, also dump memory info,
        // but only the first time in the process, because debugInfoLogged stays true afterwards.
        if (level > TRIM_MEMORY_MODERATE) {
            MySlf4jLog.debug(log, "插件application onTrimMemory level=" + level + " levelStr=" + getTrimLevelName(level) + "。调试信息：");

            if (!MyApplication.debugInfoLogged) {
                MySlf4jLog.debug(log, EnvironmentDetector.getMemoryInfo(MyApplication.getAppContext()));
                MyApplication.debugInfoLogged = true;
            }
        } else {
            MySlf4jLog.debug(log, "插件application onTrimMemory level=" + level + " levelStr=" + getTrimLevelName(level));
        }
    }

    /**
     * Cuts at the first newline, so "a\nb\nc" gives "a". Null or single-line input comes back
     * unchanged.
     */
    public static String firstLine(String str) {
        try {
            if (str != null && str.contains("\n")) {
                str = str.substring(0, str.indexOf("\n"));
            }
        } catch (Exception ignored) {
        }
        return str;
    }

    /**
     * Builds a preference key per merchant and terminal, e.g. merchantId 123 and termId 45 give
     * M123T45isAllowLocNull. Merchant info must already be in SessionStore.
     */
    public static String getMerchantTermKey() {
        String PREFERENCE_KEY_ALLOW_NULL_TEMPLATE = "M" + SessionStore.getMerchantInfo().merchantId + "T" + SessionStore.getMerchantInfo().termId + "isAllowLocNull";
        return PREFERENCE_KEY_ALLOW_NULL_TEMPLATE;
    }

    /**
     * Levels not listed return an empty string.
     */
    public static String getTrimLevelName(int level) {
        String levelStr = "";
        switch (level) {
            case TRIM_MEMORY_BACKGROUND:
                levelStr = "TRIM_MEMORY_BACKGROUND";
                break;
            case TRIM_MEMORY_COMPLETE:
                levelStr = "TRIM_MEMORY_COMPLETE";
                break;
            case TRIM_MEMORY_MODERATE:
                levelStr = "TRIM_MEMORY_MODERATE";
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                levelStr = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                levelStr = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_UI_HIDDEN:
                levelStr = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            default:
                break;
        }
        return levelStr;
    }
}
