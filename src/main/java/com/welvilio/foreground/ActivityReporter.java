/*
 * Android service that feeds foreground/background detection. start registers a screen broadcast
 * receiver and, on API 14 and later, a ComponentCallbacks2 for memory trimming; stop unregisters
 * them. The static methods are a facade over the AppStateMonitor singleton: they pass activity
 * visible/hidden events in and read its listener list, foreground flag and background duration
 * out, so they work whether or not the service has been started.
 */
package com.welvilio.foreground;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.welvilio.agent.AgentContext2;
import com.welvilio.service.BaseService;

/**
 * 前后台监控类<br/>
 * 监控应用处于前台还是后台的状态：<br/>
 * 1. 通过监听屏幕的亮屏和熄屏以及解锁事件来判断<br/>
 * 2. 通过Activity的可见与不可见事件来判断<br/>
 * 3. 任意的Activity处于前台，则认为应用处于前台，反之，则为后台，当前Activity不可见后，进入后台存在30s的延迟。
 */
public final class ActivityReporter extends BaseService {

    /**
     * Non-null only between start and stop.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Stays null below API 14 because registerComponentCallbacks2 creates it only on newer
     * versions.
     */
    private MemoryTrimCallbacks componentCallbacks;

    public ActivityReporter(AgentContext2 context) {
        super(context);
    }

    /**
     * 添加状态监听器<br/>
     * 同一个Listener被多次添加，也只会进行一次通知
     *
     * @param lifecycle 当App进入前台或后台时会被触发。
     */
    public static void addListener(ServiceLifecycle lifecycle) {
        // AppStateMonitor checks contains first, so a listener that is already registered is not
        // added again and receives one callback per change.
        AppStateMonitor.getInstance().addListener(lifecycle);
    }

    /**
     * 移除状态监听器
     *
     * @param lifecycle 要被移除的 listener
     */
    public static void removeListener(ServiceLifecycle lifecycle) {
        AppStateMonitor.getInstance().removeListener(lifecycle);
    }

    /**
     * 返回当前应用是否处于后台<br/>
     *
     * @return true if app is in background and false if user is currently using app
     */
    public static boolean isInBackground() {
        // Reads notifiedState, the state last delivered to listeners. During the 30 s delay after
        // an activity is hidden, this still returns false.
        return !AppStateMonitor.getInstance().isInForeground();
    }

    /**
     * 获取应用在后台的时长<br/>
     *
     * @return milliseconds app has spent in the background, 0 if currently in the foreground.
     */
    public static long getBackgroundDuration() {
        // Returns 0 while at least one activity is counted as active. Otherwise it returns the
        // milliseconds since the count last dropped to zero.
        return AppStateMonitor.getInstance().getBackgroundDuration();
    }

    @Override
    public final boolean start() {
        log.info("AppForeBackground started...");
        registerScreenReceiver();
        registerComponentCallbacks2();
        return true;
    }

    @Override
    public final boolean stop() {
        log.info("AppForeBackground stopped...");
        if (screenReceiver != null) {
            // Clearing the field after unregistering makes a second stop call skip this step.
            agentContext.getContext().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (componentCallbacks != null) {
            // The null check skips unregistering on API levels where nothing was registered.
            agentContext.getContext().unregisterComponentCallbacks(componentCallbacks);
        }
        return true;
    }

    private void registerScreenReceiver() {
        // Only the screen-off and user-present actions reach AppStateMonitor in ScreenReceiver.
        // Screen-on and close-system-dialogs are logged only.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        screenReceiver = new ScreenReceiver(this);
        agentContext.getContext().registerReceiver(screenReceiver, filter);
    }

    private void registerComponentCallbacks2() {
        // ComponentCallbacks2 and its onTrimMemory levels exist only from API 14 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            componentCallbacks = new MemoryTrimCallbacks();
            agentContext.getContext().registerComponentCallbacks(componentCallbacks);
        }
    }

    public static void endActivity() {
        // Decrements AppStateMonitor's active count, which activityVisible increments. The
        // background timestamp starts when the count reaches zero.
        AppStateMonitor.getInstance().endActivity();
    }

    /**
     * 记录 Activity 不可见事件
     *
     * @param activityName
     */
    public static void activityHidden(String activityName) {
        // A named activity clears the foreground reference only if it is the current one, and the
        // resulting background change is delayed by 30 s.
        AppStateMonitor.getInstance().onActivityNotVisible(activityName);
    }

    /**
     * 记录 Activity 可见事件
     *
     * @param activityName
     */
    public static void activityVisible(String activityName) {
        // Makes this activity the current one and counts it as active; a background-to-foreground
        // flip is notified without delay.
        AppStateMonitor.getInstance().onActivityVisible(activityName);
    }
}
