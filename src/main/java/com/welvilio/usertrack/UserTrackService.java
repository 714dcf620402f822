/*
 * Connects the activity, fragment and method monitors to the shared UserTrackCollector and exposes
 * its data through static methods. start launches the collector's thread and then registers this
 * service as a listener, each callback forwards non-null events to the collector's send methods,
 * and stop reverses this and clears the collected data. The static getters and setters act on the
 * same collector instance whether or not the service is started.
 */
package com.welvilio.usertrack;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.android.business.entity.UserTrackBean;
import com.welvilio.activity2.ActivityEvent;
import com.welvilio.activity2.ActivityListener;
import com.welvilio.activity2.ActivityMonitor;
import com.welvilio.fragment.FragmentEvent;
import com.welvilio.fragment.FragmentListener;
import com.welvilio.fragment.FragmentMonitor;
import com.welvilio.foreground.ActivityReporter;
import com.welvilio.foreground.ServiceLifecycle;
import com.welvilio.methodtrace.MethodData;
import com.welvilio.methodtrace.MethodDataListener;
import com.welvilio.methodtrace.MethodTracer;
import com.welvilio.service.BaseService;

import java.util.List;

public final class UserTrackService extends BaseService implements MethodDataListener, ActivityListener, FragmentListener, ServiceLifecycle {
    public UserTrackService(AgentContext2 context) {
        super(context);

    }

    private boolean mStarted;

    /**
     * Synchronized with stop and guarded by mStarted, so a second start neither restarts the
     * thread nor repeats the registrations; it returns true either way.
     */
    @Override
    public final synchronized boolean start() {
        log.log("UserTrackService is start . isCollectorStarted = " + mStarted);
        if (!mStarted) {
            mStarted = true;
            // The thread is started first so that its handler exists before any listener can
            // deliver an event.
            CollectorHolder.INSTANCE.startHandler();
            ActivityMonitor.getInstance().addListener(this);
            FragmentMonitor.getInstance().addListener(this);
            MethodTracer.getInstance().addListener(this);
            ActivityReporter.addListener(this);
        }
        return true;
    }

    @Override
    public final synchronized boolean stop() {
        log.log("UserTrackService is stop .");
        mStarted = false;

        CollectorHolder.INSTANCE.stopHandler();
        ActivityMonitor.getInstance().removeListener(this);
        FragmentMonitor.getInstance().removeListener(this);
        MethodTracer.getInstance().removeListener(this);
        ActivityReporter.removeListener(this);
        CollectorHolder.INSTANCE.clearAll();
        return true;
    }

    private static void forwardMethodData(MethodData m) {
        if (m != null) {
            CollectorHolder.INSTANCE.sendMethodData(m);
        }
    }

    private static void forwardFragmentData(FragmentEvent f) {
        if (f != null) {
            CollectorHolder.INSTANCE.sendFragmentData(f);
        }
    }

    private static void forwardActivityData(ActivityEvent event) {
        if (event != null) {
            CollectorHolder.INSTANCE.sendActivityData(event);
        }
    }

    @Override
    public final void onActivityData(ActivityEvent activityData) {
        if (activityData == null || activityData == null) {
            return;
        }
        forwardActivityData(activityData);
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onFragmentData(FragmentEvent f) {
        if (f == null || f == null) {
            return;
        }
        forwardFragmentData(f);
    }

    @Override
    public final void onMethodData(MethodData m) {
        if (m == null || m == null) {
            return;
        }
        forwardMethodData(m);
    }

    @Override
    public final void onEnterBackground() {
    }

    @Override
    public final void onEnterForeground() {
    }

    public final void onSessionReset() {
    }

    /**
     * 返回SDK采集的最近的mMaxCacheCount个UserTrackBean数据
     */
    public static UserTrackBean[] getRecentTrackBeans() {
        // Returns null when the cache limit is 0.
        return CollectorHolder.INSTANCE.getRecentBeans();
    }

    /**
     * 返回自上次调用此接口以来采集的数据，数量不超过最大读取数量 <br>
     * 如果最大读取数量设置为0，则返回的数据为空
     */
    public static List<UserTrackBean> getTrackBeanList() {
        // Each call advances the collector's read position, so a later call starts after the beans
        // returned here.
        return CollectorHolder.INSTANCE.getTrackBeans();
    }

    /**
     * 返回最近采集的数据+当前用户所在界面信息
     */
    public static UserTrackBean[] getTrackBeansWithCurrent() {
        return CollectorHolder.INSTANCE.getTracksWithCurrent();
    }

    /**
     * 设置采集数据的最大保存数量,默认为20条,负数会被忽略
     */
    public static void setMaxCacheCount(int maxCacheCount) {
        // Applies to the next save and read.
        CollectorHolder.INSTANCE.setMaxCacheCount(maxCacheCount);
    }

    /**
     * 设置一次读取的最大数量,默认为0,负数会被忽略
     **/
    public static void setMaxReadCount(int maxReadCount) {
        CollectorHolder.INSTANCE.setMaxReadCount(maxReadCount);
    }

    /**
     * 清空SDK内缓存的采集数据
     */
    private static void clearAll() {
        CollectorHolder.INSTANCE.clearAll();
    }
}
