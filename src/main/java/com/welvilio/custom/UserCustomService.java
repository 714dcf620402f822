/*
 * Static entry point to five caches: events, crash logs, logs, customer info and activity
 * lifecycles. Each static call is forwarded to one cache. Recording calls work whether or not the
 * service is started, because the caches are static and created when the class loads. start
 * registers this instance with ActivityReporter once, and stop unregisters it and empties every
 * cache. ActivityReporter's foreground and background callbacks update the quit flag of tracked
 * activities.
 */
package com.welvilio.custom;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.android.business.entity.CustomActivityBean;
import com.welvilio.agent.android.business.entity.DefinedCrashLogBean;
import com.welvilio.agent.android.business.entity.DefinedInfoBean;
import com.welvilio.agent.android.business.entity.DefinedLogBean;
import com.welvilio.agent.android.business.entity.SessionBean;
import com.welvilio.foreground.ActivityReporter;
import com.welvilio.foreground.ServiceLifecycle;
import com.welvilio.service.BaseService;

import java.util.List;
import java.util.Map;

/**
 * @Title: UserCustomService.java
 * @Package com.welvilio.custom
 * @Descrpition: 用户自定义操作服务，提供用户操作的缓存机制和缓存操作外部调用接口
 */

public final class UserCustomService extends BaseService implements ServiceLifecycle {
    /** 引导自定义事件的缓存工具类 */
    private static SessionEventCache sessionCache = new SessionEventCache();

    /** 引导自定义的CrashLog的缓存工具类 */
    private static CrashLogCache crashLogCache = new CrashLogCache();

    /** 引导自定义的Log的缓存工具类 */
    private static DefinedLogCache logCache = new DefinedLogCache();

    /** 引导自定义信息的缓存工具类 */
    private static DefinedInfoCache infoCache = new DefinedInfoCache();

    /** 引导自定义Activity生命周期的缓存工具类 */
    private static CustomActivityCache activityCache = new CustomActivityCache();

    /** 用户自定义操作服务开启状态 */
    private boolean serviceStarted;

    public UserCustomService(AgentContext2 context) {
        super(context);
    }

    @Override
    public synchronized final boolean start() {
        log.debug("UserCustomService is start . mServiceStarted = " + serviceStarted);
        // The flag keeps repeated start calls from adding this listener more than once, and start
        // returns true either way.
        if (!serviceStarted) {
            serviceStarted = true;
            ActivityReporter.addListener(this);
        }
        return true;
    }

    @Override
    public synchronized final boolean stop() {
        log.debug("UserCustomService is stop .");
        // stop does not check the flag, so it removes the listener and clears data even if start
        // never ran.
        serviceStarted = false;
        // 停止监听Activity生命周期回调
        ActivityReporter.removeListener(this);
        clearAll();
        return true;
    }

    public static void trackEvent(String eventID, String eventName) {
        // The cast selects the Map overload, so the stored event gets an empty key-value string.
        UserCustomService.trackEvent(eventID, eventName, (Map<String, Object>) null);
    }

    public static void trackEvent(String eventID, String eventName, Map<String, Object> keyValue) {
        sessionCache.addEvent(eventID, eventName, keyValue);
    }

    public static List<SessionBean> drainSessionEvents() {
        return sessionCache.drainEvents();
    }

    public static void startActivity(String activityId, String activityName) {
        activityCache.startActivity(activityId, activityName);
    }

    public static void endActivity(String activityId, String activityName) {
        // activityName is not passed on; only the id has to match the open activity.
        activityCache.endActivity(activityId);
    }

    public static List<CustomActivityBean> drainActivities() {
        return activityCache.drainActivities();
    }

    public static List<CustomActivityBean> drainActivitiesOnQuit() {
        // Closes any open activity as quitting and returns it together with all earlier records,
        // then empties the list.
        return activityCache.finishAndDrain();
    }

    public static void addCrashLog(String errorName, String errorReason, String dump) {
        crashLogCache.addCrashLog(errorName, errorReason, dump);
    }

    public static List<DefinedCrashLogBean> drainCrashLogs() {
        return crashLogCache.drainCrashLogs();
    }

    public static void addLog(String memberId, String definedInfo) {
        logCache.addLog(memberId, definedInfo);
    }

    public static List<DefinedLogBean> drainLogs() {
        return logCache.drainLogs();
    }

    public static void addInfo(String flag, String content, boolean isTemporary) {
        infoCache.addInfo(flag, content, isTemporary);
    }

    public static void setCustomerFlag(String customerFlag) {
        infoCache.setCustomerFlag(customerFlag);
    }

    public static void setCustomData(Map<String, Object> customDataMap) {
        infoCache.setCustomDataMap(customDataMap);
    }

    public static void setCustomData(String customData) {
        infoCache.setCustomData(customData);
    }

    public static String getCustomerFlag() {
        // Returns "" rather than null when no flag has been set.
        if (infoCache.getCustomerFlag() == null) {
            return "";
        }
        return infoCache.getCustomerFlag();
    }

    public static String getCustomData() {
        // Likewise returns "" when custom data was never set.
        if (infoCache.getCustomData() == null) {
            return "";
        }
        return infoCache.getCustomData();
    }

    public static List<DefinedInfoBean> drainInfos() {
        return infoCache.drainInfos();
    }

    public static void setCrashLogEnabled(boolean enable) {
        crashLogCache.setEnabled(enable);
    }

    public static void setSessionEnabled(boolean enable) {
        sessionCache.setEnabled(enable);
    }

    public static void setActivityEnabled(boolean enable) {
        activityCache.setEnabled(enable);
    }

    /**
     * Empties every cache, including DefinedInfoCache's persistent entries, but the customer flag
     * and custom data stay set.
     */
    private static void clearAll() {
        sessionCache.clearEvents();
        crashLogCache.clearCrashLogs();
        logCache.clearLogs();
        infoCache.clearInfos();
        activityCache.clearActivities();
    }

    @Override
    public final void onEnterForeground() {
        // Marks the newest saved activity, and the next one saved, as not quitting.
        activityCache.onForeground();
    }

    @Override
    public final void onEnterBackground() {
        activityCache.onBackground();
    }

}
