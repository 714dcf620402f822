/*
 * Times instrumented methods on a dedicated HandlerThread and turns slow main-thread work into
 * interaction reports. Callers post a start record through onMethodStart and an end time through
 * onMethodEnd. InteractHandler then runs handleMethodStart and handleMethodEnd on the background
 * thread, which pair the two in pendingMethods by a key built from class, method and thread id.
 * Each finished method becomes a MethodInfoBean, plus one ThreadInfoBean per distinct thread. A
 * main-thread method over the threshold sets interactOccurred, and collectInteract then snapshots
 * the lists with device, user-track, activity and memory/CPU data into a bounded results list that
 * pollResults drains.
 */
package com.welvilio.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.welvilio.activity.ViewService;
import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.android.business.entity.InteractResultBean;
import com.welvilio.agent.android.business.entity.MethodInfoBean;
import com.welvilio.agent.android.business.entity.ThreadInfoBean;
import com.welvilio.logging.AgentLogger;
import com.welvilio.device.DeviceMonitor;
import com.welvilio.activity2.ActivityEvent;
import com.welvilio.usertrack.UserTrackService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class InteractMonitor {
    private static final byte MSG_METHOD_INFO = 0;
    private static final byte MSG_METHOD_TIME = 1;
    /**
     * When end minus start exceeds this value, the recorded end becomes the converted start plus
     * this value.
     */
    private static final long MAX_METHOD_DURATION = 10000000L;
    /**
     * Once the list holds this many reports, the oldest is removed before each new one is added.
     */
    private static final int MAX_RESULTS = 50;
    private static final String KEY_METHOD_INFO = "method_info";
    private static final String KEY_METHOD_TIME = "method_time";
    private static final String KEY_METHOD_KEY = "method_key";
    /**
     * Compared as threshold / 1000 against end minus start; the default 300000 gives 300.
     */
    AtomicInteger threshold = new AtomicInteger(300000);
    /**
     * Keyed by className + "_" + methodName + threadId; holds start records still waiting for
     * their end message.
     */
    Map<String, InteractData> pendingMethods = new HashMap<>();
    /**
     * Volatile because the handler thread writes it, while isInteractOccurred and collectInteract
     * may read it from other threads.
     */
    volatile boolean interactOccurred;
    /**
     * While true, an onPause end does not trigger collection.
     */
    volatile boolean pausing;
    /**
     * The list is synchronized, but iterating it still needs its lock, which copyMethods and
     * getLastMethodInfo take.
     */
    final List<MethodInfoBean> methodInfos;
    final List<ThreadInfoBean> threadInfos;
    /**
     * Keeps "Launcher" until a slow main-thread method records the current activity name.
     */
    String currentActivityName = "Launcher";
    private final HandlerThread handlerThread;
    private final List<InteractResultBean> results;
    private Handler handler;
    private AgentContext2 agentContext;
    private ActivityResultBean activityResult;

    InteractMonitor(byte b) {
        this();
    }

    /**
     * The thread is only created here; nothing can be posted until start() runs it.
     */
    private InteractMonitor() {
        this.handlerThread = new HandlerThread("Interact-HandlerThread");
        this.results = Collections.synchronizedList(new ArrayList<>());
        this.methodInfos = Collections.synchronizedList(new ArrayList<>());
        this.threadInfos = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * The JVM initializes InteractMonitorHolder on first access, so the singleton is created
     * exactly once without explicit locking.
     */
    public static InteractMonitor getInstance() {
        return InteractMonitorHolder.INSTANCE;
    }

    /**
     * A null argument leaves any earlier context in place. collectInteract uses agentContext
     * whenever an activity result exists, so a non-null context must be set before reports are
     * collected.
     */
    public static InteractMonitor init(AgentContext2 agentContext2) {
        if (agentContext2 != null) {
            InteractMonitorHolder.INSTANCE.agentContext = agentContext2;
        }
        return InteractMonitorHolder.INSTANCE;
    }

    /**
     * getLooper blocks until the new thread has prepared its looper, so the handler can be built
     * right after start(); if the thread is already alive, nothing changes.
     */
    protected final void start() {
        if (!this.handlerThread.isAlive()) {
            this.handlerThread.start();
            if (this.handlerThread.getLooper() != null) {
                this.handler = new InteractHandler(this, this.handlerThread.getLooper(), (byte) 0);
            }
        }
    }

    /**
     * Quitting drops messages still queued and clears finished reports; method and thread lists
     * are cleared only by reset.
     */
    protected final void stop() {
        this.handlerThread.quit();
        clearResults();
    }

    /**
     * If start has not run or the thread has quit, the record is silently dropped.
     */
    protected final void onMethodStart(InteractData interactData) {
        if (isHandlerReady()) {
            Message obtainMessage = this.handler.obtainMessage(MSG_METHOD_INFO);
            Bundle bundle = new Bundle(1);
            bundle.putParcelable(KEY_METHOD_INFO, interactData);
            obtainMessage.setData(bundle);
            this.handler.sendMessage(obtainMessage);
        }
    }

    protected final void onMethodEnd(String className, String methodName, long endTime, int threadId) {
        if (isHandlerReady()) {
            Message obtainMessage = this.handler.obtainMessage(MSG_METHOD_TIME);
            Bundle bundle = new Bundle(2);
            bundle.putLong(KEY_METHOD_TIME, endTime);
            // The key must match handleMethodStart's format exactly; for example, class a.B,
            // method onResume and thread 2 give "a.B_onResume2".
            bundle.putString(KEY_METHOD_KEY, className + "_" + methodName + threadId);
            obtainMessage.setData(bundle);
            this.handler.sendMessage(obtainMessage);
        }
    }

    /**
     * The first start for a key wins. A repeated start of the same method on the same thread,
     * arriving before its end, is ignored, so that end pairs with the earlier start.
     */
    final void handleMethodStart(Message message) {
        InteractData interactData = (InteractData) message.getData().getParcelable(KEY_METHOD_INFO);
        if (interactData != null) {
            String key = interactData.getClassName() + "_" + interactData.getMethodName() + interactData.getThreadId();
            if (!this.pendingMethods.containsKey(key)) {
                this.pendingMethods.put(key, interactData);
            }
        }
    }

    /**
     * An end with no pending start is ignored; a matched start is removed so the key can be
     * reused.
     */
    final void handleMethodEnd(Message message) {
        Bundle data = message.getData();
        long endTime = data.getLong(KEY_METHOD_TIME);
        String string = data.getString(KEY_METHOD_KEY);
        InteractData interactData = this.pendingMethods.get(string);
        if (interactData != null) {
            interactData.setEndTimeMs(endTime);
            this.pendingMethods.remove(string);
            MethodInfoBean methodInfoBean = new MethodInfoBean();
            // Zero-length methods are only logged, except onPause, which is still recorded.
            if (interactData.getStartTimeMs() == interactData.getEndTimeMs() && !ActivityEvent.ON_PAUSE.equals(interactData.getMethodName())) {
                AgentLogger.getInstance().info("method is invalid causeby st == et,classname is %s method is %s .", interactData.getClassName(), interactData.getMethodName());
            } else {
                // Example: if the start is 0 and the end is 12000000, the difference exceeds
                // MAX_METHOD_DURATION, so the end becomes the converted start plus 10000000. The
                // comparison uses raw times, while the sum uses the converted start.
                methodInfoBean.mStartTimeUs = clampDuration(interactData.getStartTimeMs());
                if (interactData.getEndTimeMs() - interactData.getStartTimeMs() > MAX_METHOD_DURATION) {
                    methodInfoBean.mEndTimeUs = methodInfoBean.mStartTimeUs + MAX_METHOD_DURATION;
                } else {
                    methodInfoBean.mEndTimeUs = clampDuration(interactData.getEndTimeMs());
                }
                String className = interactData.getClassName();
                // For class a.b.Main and method onCreate, this gives "Main/onCreate".
                methodInfoBean.mName = simpleName(className) + "/" + interactData.getMethodName();
                methodInfoBean.mThreadId = interactData.getThreadId();
                methodInfoBean.mRequestUrl = interactData.getUrl();
                methodInfoBean.mRequestGuid = "";
                methodInfoBean.mResponseGuid = "";
                this.methodInfos.add(methodInfoBean);
                // Adds a thread only when no entry has the same name, id and isMain value.
                if (!containsThread(this.threadInfos, interactData)) {
                    ThreadInfoBean threadInfoBean = new ThreadInfoBean();
                    threadInfoBean.mStartTimeUs = 0L;
                    threadInfoBean.mEndTimeUs = 0L;
                    threadInfoBean.mName = interactData.getThreadName();
                    threadInfoBean.mId = interactData.getThreadId();
                    threadInfoBean.mType = interactData.getIsMain();
                    this.threadInfos.add(threadInfoBean);
                }
            }
            // A slow method on the main thread marks an interaction problem
            if (interactData.getIsMain() == 0 && interactData.getEndTimeMs() - interactData.getStartTimeMs() > ((long)(this.threshold.get() / 1000))) {
                this.interactOccurred = true;
                this.currentActivityName = InteractiveService.getCurrentActivityName();
            }
            // Unless setPausing(true) was called, an onPause end closes the current screen. It
            // collects a report, then reset clears pending, method and thread data for the next
            // screen.
            if (ActivityEvent.ON_PAUSE.equals(interactData.getMethodName()) && !this.pausing) {
                collectInteract(this.pausing);
                reset();
                this.pausing = false;
            }
        }
    }

    private void addMethodInfo(InteractData interactData) {
        MethodInfoBean methodInfoBean = new MethodInfoBean();
        if (interactData.getStartTimeMs() == interactData.getEndTimeMs() && !ActivityEvent.ON_PAUSE.equals(interactData.getMethodName())) {
            AgentLogger.getInstance().info("method is invalid causeby st == et,classname is %s method is %s .", interactData.getClassName(), interactData.getMethodName());
            return;
        }
        methodInfoBean.mStartTimeUs = clampDuration(interactData.getStartTimeMs());
        if (interactData.getEndTimeMs() - interactData.getStartTimeMs() > MAX_METHOD_DURATION) {
            methodInfoBean.mEndTimeUs = methodInfoBean.mStartTimeUs + MAX_METHOD_DURATION;
        } else {
            methodInfoBean.mEndTimeUs = clampDuration(interactData.getEndTimeMs());
        }
        String className = interactData.getClassName();
        methodInfoBean.mName = simpleName(className) + "/" + interactData.getMethodName();
        methodInfoBean.mThreadId = interactData.getThreadId();
        methodInfoBean.mRequestUrl = interactData.getUrl();
        methodInfoBean.mRequestGuid = "";
        methodInfoBean.mResponseGuid = "";
        this.methodInfos.add(methodInfoBean);
        if (!containsThread(this.threadInfos, interactData)) {
            ThreadInfoBean threadInfoBean = new ThreadInfoBean();
            threadInfoBean.mStartTimeUs = 0L;
            threadInfoBean.mEndTimeUs = 0L;
            threadInfoBean.mName = interactData.getThreadName();
            threadInfoBean.mId = interactData.getThreadId();
            threadInfoBean.mType = interactData.getIsMain();
            this.threadInfos.add(threadInfoBean);
        }
    }

    private void checkSlowMethod(InteractData interactData) {
        if (interactData.getEndTimeMs() - interactData.getStartTimeMs() > this.threshold.get() / 1000) {
            this.interactOccurred = true;
            this.currentActivityName = InteractiveService.getCurrentActivityName();
        }
    }

    /**
     * Does nothing unless a slow method was seen. The results lock is held for the whole build, so
     * pollResults and markActivityQuit wait until it finishes. overTime selects track beans that
     * include the current one; otherwise recent ones are used. A result set through
     * setActivityResult takes precedence over ViewService's. Memory/CPU data is read from the
     * activity's creation time. Clearing interactOccurred means the next report needs a new slow
     * method.
     */
    final void collectInteract(boolean overTime) {
        synchronized (this.results) {
            if (this.interactOccurred) {
                InteractResultBean interactResultBean = new InteractResultBean();
                interactResultBean.mMethodInfo = copyMethods();
                interactResultBean.mThreadInfo = new ArrayList(this.threadInfos);
                interactResultBean.mDeviceStateInfo = DeviceMonitor.getInstance().getDeviceStateInfo();
                SystemClock.sleep(5);
                if (overTime) {
                    interactResultBean.mUserTrack = (UserTrackService.getTrackBeansWithCurrent());
                    AgentLogger.getInstance().info("collect interact occur, type is 60s over !");
                } else {
                    interactResultBean.mUserTrack = (UserTrackService.getRecentTrackBeans());
                    AgentLogger.getInstance().info("collect interact occur, type is onpause !");
                }
                if (this.activityResult != null) {
                    interactResultBean.mActivityResult = this.activityResult;
                } else {
                    interactResultBean.mActivityResult = ViewService.getActivityResult();
                }
                if (interactResultBean.mActivityResult != null) {
                    interactResultBean.mMemoryCpuInfo = this.agentContext.getMemoryCpuCollector().getMemoryCpuInfo(interactResultBean.mActivityResult.mCreateTimeUs);
                }
                interactResultBean.mNetworkStandard = DeviceMonitor.getInstance().getNetworkStandard();
                // When 50 reports are stored, index 0 is removed first, so the list never exceeds
                // 50.
                if (this.results.size() >= MAX_RESULTS) {
                    this.results.remove(0);
                }
                this.results.add(interactResultBean);
                this.interactOccurred = false;
            }
        }
    }

    protected final void setActivityResult(ActivityResultBean activityResultBean) {
        this.activityResult = (activityResultBean);
    }

    /**
     * Copying and clearing under the same lock ensures that no report added in between is lost.
     */
    public final List<InteractResultBean> pollResults() {
        synchronized (this.results) {
            List<InteractResultBean> arrayList = new ArrayList<>(this.results);
            clearResults();
            return arrayList;
        }
    }

    /**
     * Runs the non-overtime collection path first, so a pending slow interaction is included
     * before draining.
     */
    public final List<InteractResultBean> collectAndPollResults() {
        collectInteract(false);
        return pollResults();
    }

    /**
     * The copy is taken under the list's lock because iterating a synchronized list requires it.
     */
    private List<MethodInfoBean> copyMethods() {
        List arrayList;
        synchronized (this.methodInfos) {
            arrayList = new ArrayList(this.methodInfos);
        }
        return arrayList;
    }

    private List<ThreadInfoBean> copyThreads() {
        return new ArrayList(this.threadInfos);
    }

    /**
     * Returns the most recently recorded method, or null when none is recorded.
     */
    protected final MethodInfoBean getLastMethodInfo() {
        synchronized (this.methodInfos) {
            if (this.methodInfos.size() > 0) {
                return this.methodInfos.get(this.methodInfos.size() - 1);
            }
            return null;
        }
    }

    protected final boolean isInteractOccurred() {
        return this.interactOccurred;
    }

    protected final String getCurrentActivityName() {
        return this.currentActivityName;
    }

    /**
     * Returns false for a null or empty list or null data. The match needs equal name, id and
     * main-thread flag, so an entry with a null name never matches. The lock taken is
     * threadInfos', which callers pass as the list.
     */
    final boolean containsThread(List<ThreadInfoBean> list, InteractData interactData) {
        if (list == null || list.size() <= 0 || interactData == null) {
            return false;
        }
        synchronized (this.threadInfos) {
            for (ThreadInfoBean threadInfoBean : list) {
                if (threadInfoBean.mName != null && threadInfoBean.mName.equals(interactData.getThreadName()) && threadInfoBean.mId == interactData.getThreadId() && threadInfoBean.mType == interactData.getIsMain()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keeps the text after the last dot, so "a.b.Main" becomes "Main"; text without a dot is
     * returned unchanged.
     */
    private static String simpleName(String str) {
        return str.contains(".") ? str.substring(str.lastIndexOf(".") + 1) : str;
    }

    /**
     * Converts with SdkConfig.toLaunchMillis and replaces any result of zero or less with 10000.
     */
    protected static long clampDuration(long j) {
        long clampedMs = SdkConfig.toLaunchMillis(j);
        return clampedMs <= 0 ? 10000 : clampedMs;
    }

    protected final void setPausing(boolean pausing) {
        this.pausing = pausing;
    }

    /**
     * Flags the latest report as quit when its activity is the current one or "Launcher". The size
     * is checked again inside the lock, because the list may be cleared between the two checks.
     */
    protected final void markActivityQuit(boolean quit) {
        if (this.results != null && this.results.size() > 0) {
            synchronized (this.results) {
                if (this.results.size() > 0) {
                    InteractResultBean interactResultBean = this.results.get(this.results.size() - 1);
                    if (interactResultBean != null && interactResultBean.mActivityResult != null && (interactResultBean.mActivityResult.mActivityName.equals(InteractiveService.getCurrentActivityName()) || "Launcher".equals(interactResultBean.mActivityResult.mActivityName))) {
                        interactResultBean.mActivityResult.mIsQuit = (true);
                    }
                }
            }
        }
    }

    /**
     * All four checks must pass; after quit, isAlive turns false and posting stops.
     */
    private boolean isHandlerReady() {
        return this.handler != null && this.handlerThread.isAlive() && this.handlerThread.getLooper() != null && this.handler.getLooper() != null;
    }

    /**
     * Clears the memory/CPU collector, pending starts, and method and thread lists; stored reports
     * are kept.
     */
    protected final void reset() {
        AgentContext2.getInstance().getMemoryCpuCollector().clear();
        if (this.pendingMethods != null && this.pendingMethods.size() > 0) {
            this.pendingMethods.clear();
        }
        if (this.methodInfos != null && this.methodInfos.size() > 0) {
            this.methodInfos.clear();
        }
        if (this.threadInfos != null && this.threadInfos.size() > 0) {
            this.threadInfos.clear();
        }
    }

    private void clearResults() {
        if (this.results != null && this.results.size() > 0) {
            this.results.clear();
        }
    }

    private int getThresholdMs() {
        return this.threshold.get();
    }

    /**
     * Values of zero or less are ignored, so the threshold stays positive.
     */
    final void setThresholdMs(int i) {
        if (i > 0) {
            this.threshold.getAndSet(i);
        }
    }
}
