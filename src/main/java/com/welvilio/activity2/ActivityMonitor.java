package com.welvilio.activity2;

import android.os.SystemClock;

import com.welvilio.engine.EventEngine;

/**
 * 获取Activity生命周期监控类
 */
public final class ActivityMonitor extends EventEngine<ActivityListener> {

    /**
     * 全局应用的Activity深度
     */
    private int depth = 0;

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static class ActivityTrackerHolder {
        static final ActivityMonitor INSTANCE = new ActivityMonitor();
    }

    private ActivityMonitor() {
        super();
    }

    /**
     * 初始化
     */
    public static void init() {

    }

    /**
     * 获取单例对象
     *
     * @return 单例对象
     */
    public static ActivityMonitor getInstance() {
        return ActivityTrackerHolder.INSTANCE;
    }

    @Override
    public final  void onEvent(Object data) {
        notifyListeners((ActivityEvent) data);
    }

    /**
     * Tracking activity.onCreate()
     */
    public final  void recordCreate(String activityName) {
        // Only create and finish move depth. Start, resume, pause and restart leave it unchanged.
        depth++;
        recordEvent(activityName, ActivityEvent.ON_CREATE, 0);
    }

    /**
     * Tracking activity.onCreate() finish
     */
    public final  void recordCreateEnd(String activityName) {
        // Same method name as recordCreate but with status 1, so onCreate duration is the
        // difference of the two methodTime values.
        recordEvent(activityName, ActivityEvent.ON_CREATE, 1);
    }

    /**
     * Tracking activity.onStart()
     *
     * @param activityName activity name
     */
    public final  void recordStart(String activityName) {
        recordEvent(activityName, ActivityEvent.ON_START, 0);
    }

    /**
     * Tracking activity.onStart() finish
     *
     * @param activityName activity name
     */
    public final  void recordStartEnd(String activityName) {
        recordEvent(activityName, ActivityEvent.ON_START, 1);
    }

    /**
     * Tracking activity.onResume()
     *
     * @param activityName activity name
     */
    public final  void recordResume(String activityName) {
        recordEvent(activityName, ActivityEvent.ON_RESUME, 0);
    }

    /**
     * Tracking activity.onResume() finish
     *
     * @param activityName activity name
     */
    public final  void recordResumeEnd(String activityName) {
        recordEvent(activityName, ActivityEvent.ON_RESUME, 1);
    }

    /**
     * Tracking activity.onPause()
     *
     * @param activityName activity name
     */
    public final  void recordPause(String activityName) {
        recordEvent(activityName, ActivityEvent.ON_PAUSE, 0);
    }

    /**
     * Tracking activity.onPause() finish
     *
     * @param activityName activity name
     */
    public final  void recordPauseEnd(String activityName) {
        recordEvent(activityName, ActivityEvent.ON_PAUSE, 1);
    }

    /**
     * Tracking activity.onStop()
     *
     * @param activityName activity name
     */
    public final  void recordStop(String activityName) {
        recordEvent(activityName, ActivityEvent.ON_STOP, 0);
    }

    /**
     * Tracking activity.onStop() finish
     *
     * @param activityName activity name
     */
    public final  void recordStopEnd(String activityName) {
        recordEvent(activityName, ActivityEvent.ON_STOP, 1);
    }

    /**
     * Tracking activity.onRestart()
     *
     * @param activityName activity name
     */
    public final  void recordRestart(String activityName) {
        // Restart is recorded only at its start, and no end event exists for it.
        recordEvent(activityName, ActivityEvent.ON_RESTART, 0);
    }

    /**
     * Tracking activity.finish()
     *
     * @param activityName activity name
     */
    public final  void recordFinish(String activityName) {
        // If finish is recorded without a matching create, depth goes below zero. isIdle still
        // reports idle in that case.
        depth--;
        recordEvent(activityName, ActivityEvent.FINISH, 0);
    }
    /**
     * send Activity lifecycle Event
     * @param activityName  activity name
     * @param methodName  activity lifecycle method
     * @param isEnd  isStart:0  isEnd:1
     */
    private void recordEvent(String activityName, String methodName, int isEnd) {
        // Each call builds a fresh event, so a listener holding one never sees it changed by a
        // later record call.
        ActivityEvent data = new ActivityEvent();
        data.setActivityName(activityName);
        data.setMethodName(methodName);
        data.setMethodStatus(isEnd);
        data.setMethodTime(SystemClock.uptimeMillis());
        /**
         * notify event to listeners
         */
        notifyListeners(data);
    }
    /**
     * notify event to listeners
     * @param activityData event to deliver
     */
    private void notifyListeners(ActivityEvent activityData) {
        // Callbacks run on the recording thread while the read lock is held. An exception from one
        // listener stops delivery to the rest.
        lock.readLock().lock();
        try {
            for (ActivityListener activityListener : listeners) {
                activityListener.onActivityData(activityData);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 全局应用的Activity深度+1
     */
    private  void increment() {
        depth++;
    }

    /**
     * 全局应用的Activity深度-1
     */
    private  void decrement() {
        depth--;
    }

    /**
     * 应用是否处于不活跃状态
     *
     * @return true为不活跃，false为活跃
     */
    private  boolean isIdle() {
        // Zero or negative counts as idle. With 2 creates and 3 finishes, depth is -1 and the app
        // is still idle.
        return depth <= 0;
    }
}
