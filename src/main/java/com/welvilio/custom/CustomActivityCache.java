/*
 * Tracks one open activity at a time: startActivity records an id, name and start time, and a
 * later endActivity with the same id stamps the end time and saves a finished record. Saved
 * records go into a list capped at 200, and the oldest is dropped first. The quit flag set by
 * onForeground and onBackground is written into the next saved record and also onto the newest
 * record already saved. finishAndDrain first saves any open activity as quitting, then hands out
 * and empties the list, while drainActivities only hands out and empties it. Recording starts
 * switched on.
 */
package com.welvilio.custom;

import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.business.entity.CustomActivityBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Title: CustomActivityCache.java
 * @Package com.welvilio.custom
 * @Descrpition: 用做处理引导自定义的Activity生命周期的数据缓存及同步等操作
 */
public final class CustomActivityCache {

    /** 缓存数据最大条数 */
    private static final int MAX_SIZE = 200;

    /** 控制开关 */
    private AtomicBoolean enabled = new AtomicBoolean(true);

    /** 存放引导自定义的Activity生命周期的队列 */
    private List<CustomActivityBean> activities = Collections.synchronizedList(new ArrayList<CustomActivityBean>());

    /** 当前Activity的唯一标识 */
    private String activityId;

    /** 当前Activity的名称 */
    private String activityName;

    /** 当前Activity的启动时间 */
    private long startTimeUs;

    /** 当前Activity的结束时间 */
    private long endTimeUs;

    /** 当前Activity是否为退出 */
    private boolean quit;

    /**
     * A second start before an end overwrites the open activity's id, name and start time, and
     * nothing is saved for the first one.
     */
    final void startActivity(String activityId, String activityName) {

        if (!isEnabled()) {
            return;
        }

        if (activityId == null || activityId.length() <= 0) {
            return;
        }
        this.activityId = activityId;
        this.activityName = activityName;
        // Start and end times both come from SdkConfig.getLaunchElapsedMillis, so they are on the
        // same scale.
        this.startTimeUs = SdkConfig.getLaunchElapsedMillis();
    }

    final void endActivity(String activityId) {

        if (!isEnabled()) {
            return;
        }

        if (activityId == null || activityId.length() <= 0) {
            return;
        }
        // An end for an id other than the open one is ignored, so ending "B" while "A" is open
        // leaves A open.
        if (!activityId.equals(this.activityId))
            return;
        endTimeUs = SdkConfig.getLaunchElapsedMillis();
        saveActivity();
    }

    private void saveActivity() {
        // A null id means no activity is open, which is also the state after every save, so a
        // second call in a row saves nothing.
        if (activityId == null)
            return;
        CustomActivityBean customActivityBean = new CustomActivityBean();
        customActivityBean.mActivityId = activityId;
        customActivityBean.mActivityName = activityName;
        customActivityBean.mStartTimeUs = startTimeUs;
        customActivityBean.mIsQuit = quit;
        // An endTimeUs of 0 means endActivity never stamped this activity, as when finishAndDrain
        // closes it, so the current elapsed time is used instead.
        if (endTimeUs == 0) {
            customActivityBean.mEndTimeUs = SdkConfig.getLaunchElapsedMillis();
        } else {
            customActivityBean.mEndTimeUs = endTimeUs;
        }

        // 当缓存的引导自定义的Activity生命周期条数超过最大限制时,移除下标为0的Activity生命周期
        if (activities.size() >= MAX_SIZE) {

            activities.remove(0);
        }

        activities.add(customActivityBean);
        // Resets the current activity so the next start begins clean. The id becomes null.
        startTimeUs = 0;
        endTimeUs = 0;
        activityId = null;
        activityName = "";
        quit = false;
    }

    /**
     * 获取引导自定义的Activity生命周期数据并清空缓存
     */
    final List<CustomActivityBean> drainActivities() {
        synchronized (activities) {
            List<CustomActivityBean> result = new ArrayList<CustomActivityBean>(activities);
            activities.clear();
            return result;
        }
    }

    /**
     * 以退出状态保存当前Activity,然后获取引导自定义的Activity生命周期数据并清空缓存
     */
    final List<CustomActivityBean> finishAndDrain() {
        // Setting quit first makes the saved open activity carry the quit flag. If no activity is
        // open, saveActivity returns at once and only the existing list is drained.
        quit = true;
        saveActivity();
        synchronized (activities) {
            List<CustomActivityBean> result = new ArrayList<CustomActivityBean>(this.activities);
            this.activities.clear();
            return result;
        }
    }

    /**
     * 当引导自定义的Activity生命周期数据上传成功后,清除缓存的的数据
     */
    final void clearActivities() {
        if (activities != null && activities.size() > 0)
            activities.clear();
    }

    final void onForeground() {
        this.quit = false;
        updateLastQuitFlag();
    }

    final void onBackground() {
        this.quit = true;
        updateLastQuitFlag();
    }

    private void updateLastQuitFlag() {
        if (activities != null && activities.size() > 0) {
            synchronized (activities) {
                // 更新最近一条记录的退出状态
                if (activities.size() > 0) {
                    // Only the last record changes, so going to the background after ending
                    // activity A marks A as quit while older records keep their flags.
                    activities.get(activities.size() - 1).mIsQuit = quit;
                }
            }
        }
    }

    private boolean isEnabled() {
        return enabled.get();
    }

    final void setEnabled(boolean enabled) {
        this.enabled.getAndSet(enabled);
    }

}
