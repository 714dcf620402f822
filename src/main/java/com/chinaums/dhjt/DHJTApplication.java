/*
 * Application entry point that keeps a static reference to itself and starts the
 * performance-monitoring agent in onCreate, before any activity runs. Work that depends on
 * permissions or user consent is kept out of onCreate: the launch flow calls initCommonData and
 * initSDK later. The class also owns one app-wide progress dialog and a toast helper that any
 * class can reach through static methods.
 */
package com.chinaums.dhjt;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.chinaums.commondhjt.model.LoggingTimeout;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.mposplugin.aar.UmsPayManager;
import com.igexin.sdk.PushManager;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.Agent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;

public class DHJTApplication extends Application {

    /**
     * Set in onCreate. getContext and toast read it, so both return or use null if called before
     * the application is created.
     */
    private static DHJTApplication instance;
    /**
     * Only one progress dialog is tracked for the whole app, whichever activity shows it.
     */
    private static ProgressDialog progressDialog;

    // 旧接口(GlobalData.UrlBase)请求附加的头信息
    public static List<NameValuePair> headers = new ArrayList<NameValuePair>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startAgent();
    }

    /**
     * 启动性能监控：令牌与采集服务地址取自assets/app.properties，渠道取自清单的BR_CHANNEL_ID
     */
    private void startAgent() {
        // If the properties file is missing or unreadable, settings stays empty: the token becomes
        // "" and both URLs become null, and the agent still starts.
        Properties settings = new Properties();
        try {
            InputStream is = getAssets().open("app.properties");
            settings.load(is);
            is.close();
        } catch (Exception e) {
            // The error is only logged, so a bad properties file never stops the app from
            // starting.
            MyLog.e("DHJTApplication", "app.properties: " + e);
        }
        SdkConfig config = SdkConfig.getInstance();
        config.setToken(settings.getProperty("ApmToken", ""));
        config.setConfigUrl(settings.getProperty("ApmConfigUrl"));
        config.setDataServerUrl(settings.getProperty("ApmDataUrl"));
        // 同步启动，首个页面的生命周期即被记录
        config.setSyncStart(true);
        Agent.start(this);
    }

    public static DHJTApplication getContext() {
        return instance;
    }

    /**
     * 基础数据与SDK(DHJTManager)初始化，启动页获得权限后调用
     */
    public void initCommonData() {
        // GlobalData.APPVERSION is filled first and then copied into _version, so both fields hold
        // the same value.
        GlobalData.APPVERSION = GlobalData.getVersionName(this);
        GlobalData._version = GlobalData.APPVERSION;
        GlobalData.DEVICEMODEL = Build.MODEL;
        GlobalData.OSVERSION = Build.VERSION.RELEASE;
        // All three callbacks only log. Nothing here acts on an expired login or an init error.
        DHJTManager.getInstance().init(this, new LoggingTimeout() {
            @Override
            public void inTime() {
                MyLog.i("DHJTApplication", "上次登录仍有效");
            }

            @Override
            public void outTime() {
                MyLog.i("DHJTApplication", "需要重新登录");
            }

            @Override
            public void onError(String err) {
                MyLog.e("DHJTApplication", "SDK初始化失败：" + err);
            }
        });
    }

    /**
     * 用户同意隐私政策后初始化第三方SDK
     */
    public void initSDK() {
        // The push SDK is started first, then the mPOS SDK; both run only after privacy consent.
        PushManager.getInstance().initialize(this);
        initMpos();
    }

    public void initMpos() {
        UmsPayManager.getInstance().init(this);
    }

    public static void showProgress(Context context, String title, String msg) {
        // Any dialog that is already showing is dismissed first, so the static field never loses
        // track of a visible dialog.
        hideProgress();
        // Indeterminate and not cancelable: the Back key cannot close it, so every caller has to
        // call hideProgress.
        progressDialog = ProgressDialog.show(context, title, msg, true, false);
    }

    public static void hideProgress() {
        if (progressDialog != null) {
            try {
                // Dismiss can throw when the owning activity's window is already gone. The
                // exception is caught and logged.
                progressDialog.dismiss();
            } catch (Exception e) {
                MyLog.log(e);
            }
            // The reference is cleared even if dismiss threw, so the next showProgress starts
            // clean.
            progressDialog = null;
        }
    }

    public static void toast(String msg) {
        // Uses the Application as the context, so a toast can be shown with no activity at hand,
        // as long as onCreate has run.
        Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
    }
}
