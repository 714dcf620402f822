/*
 * Holds the SDK's settings in one shared instance, returned by getInstance from
 * ConfigHolder.instance, so the static helpers and the instance methods act on the same fields.
 * The constructor sets defaults. loadConfiguration then opens the "configuration" preferences,
 * hands them and their editor to ConfigStore through package fields, and overwrites switches and
 * sizes from stored values; applyConfigResponse later copies a collector answer into memory. Most
 * switches and numbers are atomics, so each single read or write is atomic across threads, while
 * the String fields, launchRate, allLaunch and sessionCount are plain fields without
 * synchronization. Launch times captured at construction are the baseline for the elapsed-time
 * helpers.
 */
package com.welvilio.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.welvilio.agent.android.business.entity.transfer.ConfigResponseBean;
import com.welvilio.common.util.StringUtils2;
import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.DefaultLogger;
import com.welvilio.logging.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the SDK's runtime configuration and the switches persisted in the
 * "configuration" preferences.
 */
public final class SdkConfig {

    /**
     * Starting values of configUrl and dataServerUrl; getUploadUrl also falls back to the upload
     * default whenever dataServerUrl is empty. The two inisdk hosts are equal, so backupHost
     * starts out the same as inisdkHost.
     */
    private static final String DEFAULT_CONFIG_URL = "https://sdkupload.example/config/";
    private static final String DEFAULT_UPLOAD_URL = "https://sdkupload.example/upload/";
    private static final String DEFAULT_INISDK_HOST = "inisdk.example";
    private static final String DEFAULT_INISDK_BACKUP_HOST = "inisdk.example";

    public AtomicBoolean configUrlIsHttp;
    public AtomicBoolean uploadEnabled;
    public AtomicBoolean anrReportEnabled;
    public AtomicBoolean backgroundEnabled;
    public AtomicBoolean launchTrackingEnabled;
    /**
     * instance is a public DefaultLogger; the setters in this class log through log, which comes
     * from AgentLogger.
     */
    public static final Logger2 instance = new DefaultLogger();
    private static final Logger2 log = AgentLogger.getLogger();
    public static Lock lock = new ReentrantLock();
    private String dataServerUrl;
    private String deviceId;
    private AtomicBoolean cacheEnabled;
    private AtomicBoolean syncStartEnabled;
    private static final String PROBE_HOST = "www.baidu.com";
    private static final String PROBE_ADDRESS = "14.215.177.38:80";

    private static final String PERMISSION_INTERNET = "android.permission.INTERNET";
    private static final String PERMISSION_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";

    /**
     * Starting values of securePort and port, the standard HTTPS and HTTP ports.
     */
    private static final int DEFAULT_SECURE_PORT = 443;
    private static final int DEFAULT_PORT = 80;

    private String inisdkHost;
    private String backupHost;
    private int securePort;
    private int port;

    private int sessionCount;
    private String token;
    private String appVersion;

    private AtomicBoolean startupReported;
    private AtomicBoolean interactEnabled;
    private AtomicBoolean webViewEnabled;
    private AtomicBoolean crashTrailActive;
    private AtomicBoolean anrReported;
    private AtomicBoolean ptraceEnabled;
    private AtomicBoolean crashReportEnabled;
    private AtomicBoolean safeGuardEnabled;
    private AtomicBoolean mergeEnabled;
    private AtomicBoolean netReportEnabled;
    private AtomicBoolean fpsEnabled;
    private AtomicBoolean sessionReportEnabled;
    private AtomicBoolean actionActivityEnabled;
    private AtomicBoolean jsBridgeEnabled;
    private AtomicBoolean activityReportEnabled;
    private AtomicBoolean performanceReportEnabled;
    private AtomicBoolean threadDumpEnabled;
    private AtomicBoolean lagReportEnabled;
    private AtomicBoolean otherThreadEnabled;
    private AtomicBoolean sysInfoCollected;

    private AtomicBoolean locationServiceEnabled;
    private AtomicBoolean crashCaptureEnabled;
    private AtomicBoolean sampleEnabled;
    private AtomicBoolean tcpPingEnabled;
    private AtomicBoolean toastEnabled;
    private AtomicBoolean logEnabled;
    private AtomicBoolean configLoaded;
    private AtomicBoolean saveCrashEnabled;

    /**
     * Starts empty, which makes getChannelId consult the manifest on its first call.
     */
    private String channelId;
    private AtomicInteger pingIntervalMs;

    private AtomicInteger reportIntervalMs;
    private AtomicInteger errorStreamSize;
    private AtomicInteger activityTrackSize;
    private AtomicInteger catonThresholdMs;

    private float launchRate;
    private boolean allLaunch;

    /**
     * Stays null until addExtraUrl or setExtraUrls supplies values, so getExtraUrls can return
     * null.
     */
    private List<String> extraUrls;
    /**
     * Baselines captured when the instance is built. uptimeMillis stops during deep sleep while
     * elapsedRealtime keeps counting, so after the device sleeps the two elapsed values differ.
     */
    private AtomicLong launchUptimeMs;
    private AtomicLong launchRealtimeMs;

    private String channelName;
    /**
     * Package-visible so ConfigStore can use them directly; both are null until loadConfiguration
     * has found a context, and ConfigStore treats null as "do nothing".
     */
    SharedPreferences preferences = null;
    SharedPreferences.Editor preferencesEditor = null;

    private AtomicBoolean systemLogcatEnabled;
    private AtomicBoolean needLoadSo;
    /**
     * Hours, default 24; loadConfiguration maps a stored -1 back to 24.
     */
    private AtomicInteger crashSaveTimeoutHour;
    private String configUrl;

    /**
     * Private; instances come only through the package-visible byte constructor.
     */
    private SdkConfig() {
        this.configUrlIsHttp = new AtomicBoolean(false);
        this.uploadEnabled = new AtomicBoolean(false);
        this.anrReportEnabled = new AtomicBoolean(false);
        this.backgroundEnabled = new AtomicBoolean(false);
        this.launchTrackingEnabled = new AtomicBoolean(false);
        this.cacheEnabled = new AtomicBoolean(false);
        this.syncStartEnabled = new AtomicBoolean(false);
        this.dataServerUrl = DEFAULT_UPLOAD_URL;
        this.inisdkHost = DEFAULT_INISDK_HOST;
        this.backupHost = DEFAULT_INISDK_BACKUP_HOST;
        this.securePort = DEFAULT_SECURE_PORT;
        this.port = DEFAULT_PORT;
        this.sessionCount = 0;
        this.token = "";
        this.appVersion = null;
        this.startupReported = new AtomicBoolean(false);
        this.interactEnabled = new AtomicBoolean(false);
        this.webViewEnabled = new AtomicBoolean(false);
        this.crashTrailActive = new AtomicBoolean(false);
        this.anrReported = new AtomicBoolean(false);
        this.ptraceEnabled = new AtomicBoolean(false);
        this.crashReportEnabled = new AtomicBoolean(false);
        this.safeGuardEnabled = new AtomicBoolean(false);
        this.mergeEnabled = new AtomicBoolean(false);
        this.netReportEnabled = new AtomicBoolean(false);                // 网络上报开关，默认开启
        this.fpsEnabled = new AtomicBoolean(false);                     // FPS 监控开关，默认关闭
        this.sessionReportEnabled = new AtomicBoolean(false);
        this.actionActivityEnabled = new AtomicBoolean(false);
        this.jsBridgeEnabled = new AtomicBoolean(false);
        this.activityReportEnabled = new AtomicBoolean(false);
        this.performanceReportEnabled = new AtomicBoolean(false);
        this.threadDumpEnabled = new AtomicBoolean(false);
        this.lagReportEnabled = new AtomicBoolean(false);
        this.otherThreadEnabled = new AtomicBoolean(false);
        this.sysInfoCollected = new AtomicBoolean(false);

        this.locationServiceEnabled = new AtomicBoolean(false);
        this.crashCaptureEnabled = new AtomicBoolean(false);
        this.sampleEnabled = new AtomicBoolean(false);
        this.tcpPingEnabled = new AtomicBoolean(true);
        this.toastEnabled = new AtomicBoolean(false);
        this.logEnabled = new AtomicBoolean(true);
        this.configLoaded = new AtomicBoolean(false);
        this.saveCrashEnabled = new AtomicBoolean(false);
        this.channelId = "";
        // 30000 ms is 30 s between pings and 300000 ms is 5 minutes; these, the two sizes of 20
        // and the threshold of 40 hold until loadConfiguration or applyConfigResponse replaces
        // them.
        this.pingIntervalMs = new AtomicInteger(30000);
        this.reportIntervalMs = new AtomicInteger(300000);
        this.errorStreamSize = new AtomicInteger(20);
        this.activityTrackSize = new AtomicInteger(20);
        this.catonThresholdMs = new AtomicInteger(40);
        this.extraUrls = null;
        this.launchUptimeMs = new AtomicLong(SystemClock.uptimeMillis());
        this.launchRealtimeMs = new AtomicLong(SystemClock.elapsedRealtime());
        this.channelName = "";
        this.preferences = null;
        this.preferencesEditor = null;
        this.systemLogcatEnabled = new AtomicBoolean(false);
        this.needLoadSo = new AtomicBoolean(true);
        this.crashSaveTimeoutHour = new AtomicInteger(24);
        this.configUrl = DEFAULT_CONFIG_URL;
        // These later calls decide the effective defaults. crashReportEnabled, threadDumpEnabled,
        // performanceReportEnabled, crashTrailActive, safeGuardEnabled, netReportEnabled,
        // sessionReportEnabled and startupReported end up true, as do tcpPingEnabled, logEnabled
        // and needLoadSo from above; every other flag is false.
        this.crashReportEnabled.getAndSet(true);
        this.threadDumpEnabled.getAndSet(true);
        this.performanceReportEnabled.getAndSet(true);
        this.launchRate = 1.0f;
        this.interactEnabled.getAndSet(false);
        this.crashTrailActive.getAndSet(true);
        this.webViewEnabled.getAndSet(false);
        this.anrReported.getAndSet(false);
        this.ptraceEnabled.getAndSet(false);
        this.safeGuardEnabled.getAndSet(true);
        this.netReportEnabled.getAndSet(true);
        this.fpsEnabled.getAndSet(false);
        this.otherThreadEnabled.getAndSet(false);
        this.toastEnabled.getAndSet(false);
        this.logEnabled.getAndSet(true);
        this.mergeEnabled.getAndSet(false);
        this.sessionReportEnabled.getAndSet(true);
        this.activityReportEnabled.getAndSet(false);
        this.actionActivityEnabled.getAndSet(false);
        this.jsBridgeEnabled.getAndSet(false);
        this.startupReported.getAndSet(true);
        this.allLaunch = false;
        this.systemLogcatEnabled.getAndSet(false);
        this.locationServiceEnabled.getAndSet(false);
        this.syncStartEnabled.getAndSet(false);
    }

    /**
     * Package-visible constructor that only runs the private one, so code in this package can
     * create the shared instance while the no-argument constructor stays private.
     */
    SdkConfig(byte b) {
        this();
    }

    /**
     * null until loadConfiguration has run with a context.
     */
    public static String getDeviceId() {
        return ConfigHolder.instance.deviceId;
    }

    public static SdkConfig getInstance() {
        return ConfigHolder.instance;
    }

    private static String getInisdkHost() {
        return ConfigHolder.instance.inisdkHost;
    }

    private static String getBackupHost() {
        return ConfigHolder.instance.backupHost;
    }

    private static int getSecurePort() {
        return ConfigHolder.instance.securePort;
    }

    private static int getPort() {
        return ConfigHolder.instance.port;
    }

    /**
     * "" when the tcpingUrl key is absent or the preferences are not loaded.
     */
    static String getTcpingUrl() {
        return ConfigStore.getString("tcpingUrl");
    }

    public static long getLaunchElapsedMillis() {
        return toLaunchMillis(SystemClock.uptimeMillis());
    }

    /**
     * Multiplies the elapsed uptime by 1000, e.g. 1500 ms after launch gives 1500000.
     */
    public static long toLaunchMillis(long uptimeMs) {
        return elapsedSinceLaunch(uptimeMs) * 1000L;
    }

    /**
     * An argument at or before the launch baseline, such as 0, is replaced by the current uptime,
     * so the result is never negative. E.g. baseline 10000 and argument 12500 give 2500; argument
     * 0 with current uptime 13000 gives 3000.
     */
    private static long elapsedSinceLaunch(long uptimeMs) {
        long l = ConfigHolder.instance.launchUptimeMs.get();
        if (uptimeMs <= l) uptimeMs = SystemClock.uptimeMillis();
        return uptimeMs - l;
    }

    public final long getLaunchUptime() {
        return launchUptimeMs.get();
    }

    public static long getLaunchDuration() {
        return elapsedSinceLaunch(SystemClock.uptimeMillis());
    }

    /**
     * Same guard as elapsedSinceLaunch, but on elapsedRealtime, which keeps counting through deep
     * sleep.
     */
    public static long getRealtimeDuration() {
        long now = SystemClock.elapsedRealtime();
        long l = ConfigHolder.instance.launchRealtimeMs.get();
        if (now <= l) now = SystemClock.elapsedRealtime();
        return now - l;
    }

    private static long realtimeSinceLaunch(long now) {
        long l = ConfigHolder.instance.launchRealtimeMs.get();
        if (now <= l) now = SystemClock.elapsedRealtime();
        return now - l;
    }

    private long getLaunchRealtime() {
        return launchRealtimeMs.get();
    }

    private void setLaunchRealtime(long realtimeMs) {
        launchRealtimeMs.getAndSet(realtimeMs);
    }

    /**
     * elapsedRealtime only grows, so the plain difference is non-negative without the guard used
     * above.
     */
    private static long getRealtimeElapsed() {
        return SystemClock.elapsedRealtime() - ConfigHolder.instance.launchRealtimeMs.get();
    }

    private void setLaunchUptime(long uptimeMs) {
        launchUptimeMs.getAndSet(uptimeMs);
    }

    /**
     * Returns false and changes nothing when ContextProvider has no context. This has to run
     * first, since every ConfigStore read or write before it is a no-op.
     */
    protected final boolean loadConfiguration() {
        Context context = com.welvilio.common.util.ContextProvider.getContext();
        if (context != null) {
            // Mode 0 is Context.MODE_PRIVATE. The preferences and editor must be set before the
            // reads below, which go through ConfigStore and would otherwise return false.
            preferences = com.welvilio.common.util.ContextProvider.getContext().getSharedPreferences("configuration", 0);
            preferencesEditor = preferences.edit();

            // getBooleanOrTrue reads an absent key as true, so on a fresh install these switches
            // turn on and replace the constructor's false defaults for interact, WebView, ANR,
            // FPS, activity and action activity. fpsEnabled comes from the "configResponseLag"
            // key.
            boolean enableCrash = ConfigStore.getBooleanOrTrue("configResponseCrash", true);
            crashReportEnabled.getAndSet(enableCrash);
            interactEnabled.getAndSet(ConfigStore.getBooleanOrTrue("configResponseInteract", true));
            webViewEnabled.getAndSet(ConfigStore.getBooleanOrTrue("configResponseWebView", true));
            anrReported.getAndSet(ConfigStore.getBooleanOrTrue("configResponseANR", true));
            netReportEnabled.getAndSet(ConfigStore.getBooleanOrTrue("configResponseNet", true));
            fpsEnabled.getAndSet(ConfigStore.getBooleanOrTrue("configResponseLag", true));
            sessionReportEnabled.getAndSet(ConfigStore.getBooleanOrTrue("configResponseSession", true));
            activityReportEnabled.getAndSet(ConfigStore.getBooleanOrTrue("configResponseActivity", true));
            actionActivityEnabled.getAndSet(ConfigStore.getBooleanOrTrue("configResponseActionActivity", true));
            int saveHour = com.welvilio.storage.PreferenceReader.getInt(com.welvilio.common.util.ContextProvider.getContext(), "configuration", "crashSaveKeepHour");
            // -1 is read as an absent key, so the 24-hour default applies; a stored 48 gives 48.
            setCrashSaveTimeoutHour(saveHour == -1 ? 24 : saveHour);
            setSystemLogcatEnabled(com.welvilio.storage.PreferenceReader.getBoolean(com.welvilio.common.util.ContextProvider.getContext(), "configuration", "systemLogcatSwitch"));
            setOtherThreadEnabled(com.welvilio.storage.PreferenceReader.getBoolean(com.welvilio.common.util.ContextProvider.getContext(), "configuration", "otherThreadSwitch"));
            // -1 is an absent key: the current values (first the defaults of 20, 20, 40 and
            // 300000) stay until a collector answer has been stored.
            int errorStreamSize = com.welvilio.storage.PreferenceReader.getInt(com.welvilio.common.util.ContextProvider.getContext(), "configuration", "errorStreamSize");
            if (errorStreamSize != -1) setErrorStreamSize(errorStreamSize);
            int activityTrackSize = com.welvilio.storage.PreferenceReader.getInt(com.welvilio.common.util.ContextProvider.getContext(), "configuration", "activityTrackSize");
            if (activityTrackSize != -1) setActivityTrackSize(activityTrackSize);
            int catonThreshold = com.welvilio.storage.PreferenceReader.getInt(com.welvilio.common.util.ContextProvider.getContext(), "configuration", "catonThreshold");
            if (catonThreshold != -1) setCatonThresholdMs(catonThreshold);
            int interactThreshold = com.welvilio.storage.PreferenceReader.getInt(com.welvilio.common.util.ContextProvider.getContext(), "configuration", "interactThreshold");
            if (interactThreshold != -1) setReportIntervalMs(interactThreshold);
            if (Build.VERSION.SDK_INT >= 25) {
                deviceId = StringUtils2.getDeviceId(com.welvilio.common.util.ContextProvider.getContext());
            } else {
                deviceId = StringUtils2.getDeviceId();
            }

            return true;
        } else {
            return false;
        }
    }

    public final int getActivityTrackSize() { return activityTrackSize.get(); }

    public final void setActivityTrackSize(int size) {
        activityTrackSize.getAndSet(size);
    }

    public final int getErrorStreamSize() { return errorStreamSize.get(); }

    public final void setErrorStreamSize(int size) {
        errorStreamSize.getAndSet(size);
    }

    public final boolean isSaveCrashEnabled() { return saveCrashEnabled.get(); }

    public final void setSaveCrashEnabled(boolean saveCrashEnabled) {
        this.saveCrashEnabled.getAndSet(saveCrashEnabled);
    }

    public final int getCatonThresholdMs() { return catonThresholdMs.get(); }

    public final void setCatonThresholdMs(int catonThresholdMs) {
        this.catonThresholdMs.getAndSet(catonThresholdMs);
    }

    public final boolean isOtherThreadEnabled() { return otherThreadEnabled.get(); }

    public final void setOtherThreadEnabled(boolean otherThreadEnabled) {
        this.otherThreadEnabled.getAndSet(otherThreadEnabled);
    }

    public final boolean isNetReportEnabled() { return netReportEnabled.get(); }

    public final void setNetReportEnabled(boolean netReportEnabled) {
        this.netReportEnabled.getAndSet(netReportEnabled);
    }

    public final boolean isNeedLoadSo() { return needLoadSo.get(); }

    public final void setNeedLoadSo(boolean needLoadSo) {
        this.needLoadSo.getAndSet(needLoadSo);
    }

    public final boolean isFpsEnabled() { return fpsEnabled.get(); }

    public final void setFpsEnabled(boolean fpsEnabled) {
        this.fpsEnabled.getAndSet(fpsEnabled);
    }

    public final boolean isSysInfoCollected() { return sysInfoCollected.get(); }

    private void setSysInfoCollected(boolean sysInfoCollected) {
        this.sysInfoCollected.getAndSet(true);
    }

    private boolean isConfigLoaded() { return configLoaded.get(); }

    public final void setConfigLoaded(boolean configLoaded) {
        this.configLoaded.getAndSet(true);
    }

    private String getChannelName() { return channelName; }

    public final void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public final String getToken() { return token; }

    public final void setToken(String token) { this.token = token; }

    private int getSessionCount() { return sessionCount; }

    /**
     * Static, yet writes the shared instance's field, the same one getSessionCount reads.
     */
    public static void setSessionCount(int sessionCount) {
        ConfigHolder.instance.sessionCount = sessionCount;
    }

    public final int getReportIntervalMs() { return reportIntervalMs.get(); }

    public final void setReportIntervalMs(int reportIntervalMs) {
        this.reportIntervalMs.getAndSet(reportIntervalMs);
    }

    public final boolean isSafeGuardEnabled() { return safeGuardEnabled.get(); }

    public final void setSafeGuardEnabled(boolean safeGuardEnabled) {
        this.safeGuardEnabled.getAndSet(safeGuardEnabled);
    }

    private boolean isMergeEnabled() { return mergeEnabled.get(); }

    public final void setMergeEnabled(boolean mergeEnabled) {
        this.mergeEnabled.getAndSet(mergeEnabled);
    }

    public final void setPtraceEnabled(boolean ptraceEnabled) {
        this.ptraceEnabled.getAndSet(ptraceEnabled);
    }

    public final boolean isPtraceEnabled() { return ptraceEnabled.get(); }

    public final boolean isInteractEnabled() { return interactEnabled.get(); }

    /**
     * Logs every change before storing it; setWebViewEnabled, setAnrReported and
     * setPerformanceReportEnabled do the same.
     */
    public final void setInteractEnabled(boolean interactEnabled) {
        log.info("report interact : " + interactEnabled);
        this.interactEnabled.getAndSet(interactEnabled);
    }

    public final boolean isWebViewEnabled() { return webViewEnabled.get(); }

    private boolean isCrashTrailActive() { return crashTrailActive.get(); }

    public final void setAnrReported(boolean anrReported) {
        StringBuilder sb = new StringBuilder();
        sb.append("report ANR : ").append(anrReported);
        log.info(sb.toString());
        this.anrReported.getAndSet(anrReported);
    }

    public final boolean isAnrReported() { return anrReported.get(); }

    /**
     * Ignores null and empty strings and values already in the list, and creates the list on first
     * use; e.g. adding "a", "a" and "" leaves ["a"].
     */
    private void addExtraUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (extraUrls == null) extraUrls = new ArrayList<>();
            if (!extraUrls.contains(url)) extraUrls.add(url);
        }
    }

    public final List<String> getExtraUrls() { return extraUrls; }

    /**
     * A null list is ignored. When no list exists yet, the caller's list object itself becomes
     * extraUrls, so later additions change that object; otherwise its items are appended without
     * the duplicate check that addExtraUrl makes.
     */
    public final void setExtraUrls(List<String> urls) {
        if (urls != null) {
            if (extraUrls == null) {
                extraUrls = urls;
            } else {
                extraUrls.addAll(urls);
            }
        }
    }

    public final boolean isSessionReportEnabled() { return sessionReportEnabled.get(); }

    public final void setSessionReportEnabled(boolean sessionReportEnabled) {
        this.sessionReportEnabled.getAndSet(sessionReportEnabled);
    }

    public final boolean isActionActivityEnabled() { return actionActivityEnabled.get(); }

    public final void setActionActivityEnabled(boolean actionActivityEnabled) {
        this.actionActivityEnabled.getAndSet(actionActivityEnabled);
    }

    public final boolean isActivityReportEnabled() { return activityReportEnabled.get(); }

    public final void setActivityReportEnabled(boolean activityReportEnabled) {
        this.activityReportEnabled.getAndSet(activityReportEnabled);
    }

    public final boolean isLagReportEnabled() { return lagReportEnabled.get(); }

    public final void setLagReportEnabled(boolean lagReportEnabled) {
        this.lagReportEnabled.getAndSet(lagReportEnabled);
    }

    public final boolean isAllLaunch() { return allLaunch; }

    public final void setAllLaunch(boolean allLaunch) { this.allLaunch = allLaunch; }

    /**
     * The two values are set one after the other, not as one atomic step.
     */
    public final void setTcpPingConfig(boolean tcpPingEnabled, int pingIntervalMs) {
        this.tcpPingEnabled.getAndSet(tcpPingEnabled);
        this.pingIntervalMs.getAndSet(pingIntervalMs);
    }

    public final void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public final boolean isToastEnabled() { return toastEnabled.get(); }

    public final void setToastEnabled(boolean toastEnabled) {
        this.toastEnabled.getAndSet(toastEnabled);
    }

    public final boolean isLogEnabled() { return logEnabled.get(); }

    public final void setLogEnabled(boolean logEnabled) {
        this.logEnabled.getAndSet(logEnabled);
    }

    public final String getAppVersion() { return appVersion; }

    public final void setAppVersion(String appVersion) {
        StringBuilder sb = new StringBuilder("defined app version : ");
        sb.append(appVersion);
        log.info(sb.toString());
        this.appVersion = appVersion;
    }

    /**
     * Reads the BR_CHANNEL_ID manifest meta-data only while channelId is empty. When that
     * meta-data is missing the result is "", and the lookup repeats on the next call; a non-empty
     * value from setChannelId takes precedence over the manifest.
     */
    public final String getChannelId(Context context) {
        if (channelId.length() <= 0) {
            channelId = readMetaData(context, "BR_CHANNEL_ID");
        }
        return channelId;
    }

    /**
     * Returns "" when the package is not found, the application has no meta-data bundle, or the
     * key is absent, so callers never get null.
     */
    private static String readMetaData(Context context, String key) {
        String value;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String metaValue = metaData != null ? metaData.getString(key) : "";
            if (metaValue == null) {
                metaValue = "";
            }
            value = metaValue;
        } catch (PackageManager.NameNotFoundException e) {
            value = "";
        }
        if (value.length() <= 0) {
            value = "";
        }
        return value;
    }

    public final void setSampleEnabled(boolean sampleEnabled) {
        this.sampleEnabled.getAndSet(sampleEnabled);
    }

    public final boolean isCrashReportEnabled() { return crashReportEnabled.get(); }

    public final void setCrashReportEnabled(boolean crashReportEnabled) {
        this.crashReportEnabled.getAndSet(crashReportEnabled);
    }

    public final boolean isThreadDumpEnabled() { return threadDumpEnabled.get(); }

    public final void setThreadDumpEnabled(boolean threadDumpEnabled) {
        this.threadDumpEnabled.getAndSet(threadDumpEnabled);
    }

    public final boolean isTcpPingEnabled() {
        return tcpPingEnabled.get();
    }

    public final int getPingIntervalMs() {
        return pingIntervalMs.get();
    }

    public final boolean isPerformanceReportEnabled() { return performanceReportEnabled.get(); }

    private void setPerformanceReportEnabled(boolean performanceReportEnabled) {
        StringBuilder sb = new StringBuilder("report performance : ");
        sb.append(performanceReportEnabled);
        log.info(sb.toString());
        this.performanceReportEnabled.getAndSet(performanceReportEnabled);
    }

    private float getLaunchRate() { return launchRate; }

    public final void setLaunchRate(float launchRate) { this.launchRate = launchRate; }

    public final String getConfigUrl() {
        return configUrl;
    }

    /**
     * Also persists the address under "configUrl" through ConfigStore.putString, which does
     * nothing before loadConfiguration; the in-memory value changes either way.
     */
    public final void setConfigUrl(String configUrl) {
        if (configUrl != null && configUrl.startsWith("http://")) {
            this.configUrlIsHttp.getAndSet(true);
        }
        this.configUrl = configUrl;
        ConfigStore.putString("configUrl", this.configUrl);
    }

    public final boolean isSampleEnabled() { return sampleEnabled.get(); }

    public final String getDataServerUrl() {
        return dataServerUrl;
    }

    /**
     * Not persisted; an empty or null value makes getUploadUrl return the default.
     */
    public final void setDataServerUrl(String dataServerUrl) {
        this.dataServerUrl = dataServerUrl;
    }

    public final boolean isJsBridgeEnabled() { return jsBridgeEnabled.get(); }

    public final void setJsBridgeEnabled(boolean jsBridgeEnabled) {
        this.jsBridgeEnabled.getAndSet(jsBridgeEnabled);
    }

    public final boolean isLocationServiceEnabled() { return locationServiceEnabled.get(); }

    public final void setLocationServiceEnabled(boolean locationServiceEnabled) {
        this.locationServiceEnabled.getAndSet(locationServiceEnabled);
    }

    /**
     * Switches off crash trail, WebView, interact, network and FPS reporting and marks system info
     * as collected, all in memory only. The preferences keep their values, so the next
     * loadConfiguration restores these switches from the stored keys, with absent keys read as
     * true.
     */
    final void resetCrashTrail() {
        StringBuilder sb = new StringBuilder("report CrashTrail : ");
        sb.append(false);
        log.info(sb.toString());
        this.crashTrailActive.getAndSet(false);
        setWebViewEnabled(false);
        setInteractEnabled(false);
        setNetReportEnabled(false);
        setFpsEnabled(false);
        sysInfoCollected.getAndSet(true);
    }

    /**
     * Clears only crashTrailActive and logs; the other switches are left as they are.
     */
    private void clearCrashTrail(boolean z) {
        StringBuilder sb = new StringBuilder("report CrashTrail : ");
        sb.append(false);
        log.info(sb.toString());
        this.crashTrailActive.getAndSet(false);
    }

    public final void setWebViewEnabled(boolean webViewEnabled) {
        StringBuilder sb = new StringBuilder("report Webview : ");
        sb.append(webViewEnabled);
        log.info(sb.toString());
        this.webViewEnabled.getAndSet(webViewEnabled);
    }

    public final boolean isStartupReported() { return startupReported.get(); }

    private void setStartupReported(boolean startupReported) {
        this.startupReported.getAndSet(startupReported);
    }

    public final boolean isSystemLogcatEnabled() { return systemLogcatEnabled.get(); }

    public final void setSystemLogcatEnabled(boolean systemLogcatEnabled) {
        this.systemLogcatEnabled.getAndSet(systemLogcatEnabled);
    }

    public final boolean isSyncStart() { return syncStartEnabled.get(); }

    public final void setSyncStart(boolean syncStartEnabled) {
        this.syncStartEnabled.getAndSet(syncStartEnabled);
    }

    public final boolean isConfigUrlHttp() { return configUrlIsHttp.get(); }

    private void setConfigUrlHttp(boolean configUrlIsHttp) {
        this.configUrlIsHttp.getAndSet(configUrlIsHttp);
    }

    public final boolean isUploadEnabled() { return uploadEnabled.get(); }

    public final void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled.getAndSet(uploadEnabled);
    }

    public final boolean isAnrReportEnabled() { return anrReportEnabled.get(); }

    public final void setAnrReportEnabled(boolean anrReportEnabled) {
        this.anrReportEnabled.getAndSet(anrReportEnabled);
    }

    public final boolean isBackgroundEnabled() { return backgroundEnabled.get(); }

    public final void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled.getAndSet(backgroundEnabled);
    }

    public final boolean isLaunchTrackingEnabled() { return launchTrackingEnabled.get(); }

    public final void setLaunchTrackingEnabled(boolean launchTrackingEnabled) {
        this.launchTrackingEnabled.getAndSet(launchTrackingEnabled);
    }

    public final int getCrashSaveTimeoutHour() { return crashSaveTimeoutHour.get(); }

    public final void setCrashSaveTimeoutHour(int crashSaveTimeoutHour) {
        this.crashSaveTimeoutHour.getAndSet(crashSaveTimeoutHour);
    }

    public final boolean isCacheEnabled() { return cacheEnabled.get(); }

    public final void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled.getAndSet(cacheEnabled);
    }


    /**
     * Multi-line summary for logs; each atomic field prints its current value through its own
     * toString.
     */
    @Override
    public final String toString() {
        return "Agent token=" + this.token + "\nuse config url=" + this.configUrl +
                ",launch rate=" + this.launchRate + ",JsBridgeEnable=" + this.jsBridgeEnabled
                + ",channle id=" + this.channelId + "\nptrace=" + this.ptraceEnabled +
                ",safeGuard=" + this.safeGuardEnabled + ",mergeEnable=" + this.mergeEnabled + ",toastEnable=" + this.toastEnabled +
                "\nlogEnable=" + this.logEnabled + ",isTCPPPing="
                + this.tcpPingEnabled +
                ",ping_inteval=" + this.pingIntervalMs + ",allLaunch=" + this.allLaunch + "\nreport crash=" + this.crashReportEnabled +
                ",report interact=" + this.interactEnabled + ",report Webview=" + this.webViewEnabled + "\n,report ANR=" + this.anrReported +
                ",report Net=" + this.netReportEnabled + ",fpsEnable=" + this.fpsEnabled + ",report session=" + this.sessionReportEnabled + "\n,report Activity=" +
                this.activityReportEnabled + ",report ActionActivity=" + this.actionActivityEnabled +
                ",systemLogcat=" + this.systemLogcatEnabled + "\n,use location service=" + this.locationServiceEnabled + ",syncStart=" + this.syncStartEnabled + ",needLoadSo="
                + this.needLoadSo + ",systemLocat=" + this.systemLogcatEnabled + "\n,otherThreadSwitch=" + this.otherThreadEnabled +
                ",crashSaveTimeoutHour=" + this.crashSaveTimeoutHour;
    }

    /**
     * Applies a server config response. Apart from the interact threshold and the data server
     * address, each value overwrites the current one as received, including zero values.
     */
    public final void applyConfigResponse(ConfigResponseBean configResponseBean) {
        // Only memory changes here and nothing is written to the preferences, so after a restart
        // loadConfiguration reads whatever the stored keys hold.
        setMergeEnabled(configResponseBean.mOpenDataMerge);
        setSystemLogcatEnabled(configResponseBean.mSystemLogcat);
        // Without an address in the answer the configured data server stays.
        if (!TextUtils.isEmpty(configResponseBean.mDataServerAddress)) {
            dataServerUrl = configResponseBean.mDataServerAddress;
        }
        setActivityTrackSize(configResponseBean.activityTrackSize);
        setOtherThreadEnabled(configResponseBean.mOpenCrashThread);
        // The server sends the interact threshold in seconds
        if (configResponseBean.mInteractThresholdTimeMs != 0) {
            // E.g. 3 becomes 3000 ms. Values above 2147483 exceed the int range after the
            // multiplication.
            setReportIntervalMs(configResponseBean.mInteractThresholdTimeMs * 1000);
        }
        setCatonThresholdMs(configResponseBean.mLagThreshold);
        // Only 9527 is mapped, to 0; any other value, 0 included, becomes errorStreamSize
        // unchanged.
        int threshold = configResponseBean.mCrashTrailThreshold;
        if (threshold == 9527) {
            threshold = 0;
        }
        setErrorStreamSize(threshold);
        setCrashSaveTimeoutHour(configResponseBean.mCrashSaveTimeoutHour);
    }

    /**
     * checkPermission returns PackageManager.PERMISSION_DENIED, which is -1, for a missing
     * permission, and both INTERNET and ACCESS_NETWORK_STATE must be granted for true. Any
     * throwable, e.g. from a null context, is logged and gives false.
     */
    private static boolean checkInternetPermission() {
        try {
            PackageManager packageManager = com.welvilio.common.util.ContextProvider.getContext().getPackageManager();
            String packageName = com.welvilio.common.util.ContextProvider.getContext().getPackageName();
            if (packageManager.checkPermission("android.permission.INTERNET", packageName) == -1 ||
                    packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName) == -1) {
                log.error("android.permission.INTERNET denied!");
                return false;
            }
            return true;
        } catch (Throwable th) {
            log.error("Android Permission Exception!:" + th.toString());
            return false;
        }
    }

    @Deprecated
    private static String getBlankValue() { return ""; }

    public final boolean isCrashCaptureEnabled() { return crashCaptureEnabled.get(); }

    public final void setCrashCaptureEnabled(boolean crashCaptureEnabled) {
        this.crashCaptureEnabled.getAndSet(crashCaptureEnabled);
    }

    /**
     * The first DNS server of the active network, or "" when unknown.
     */
    public static String getDeviceDnsIp() {
        // Any exception, such as one from a null context or from null link properties when no
        // network is active, makes the result "". getActiveNetwork exists from API 23.
        try {
            ConnectivityManager manager = (ConnectivityManager) com.welvilio.common.util.ContextProvider.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties link = manager.getLinkProperties(manager.getActiveNetwork());
            return link.getDnsServers().isEmpty() ? "" : link.getDnsServers().get(0).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The data server: the configured one, or the one the collector's config answer gave; the
     * constant default when none is set.
     */
    public static String getUploadUrl() {
        // dataServerUrl starts at the upload default, so the fallback matters only after
        // setDataServerUrl with null or "". E.g. after setDataServerUrl(""), this returns the
        // default while getDataServerUrl returns "".
        String url = ConfigHolder.instance.dataServerUrl;
        return TextUtils.isEmpty(url) ? DEFAULT_UPLOAD_URL : url;
    }
}
